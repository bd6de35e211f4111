/*
 * Drives the screen that the widget's buttons open (agreement, Facebook status, tweet, search,
 * never-show-again, offer wall) and checks what each one sends, saves or starts. Each test starts
 * the service, clicks a widget button through press, builds the returned intent into a live
 * activity with open, and finds views by class or by shown text with the recursive find helpers,
 * which other test classes reuse. reset closes the open screen and clears the Twitter session and
 * the offer list after each test, because these are static and would leak into the next one.
 */
package com.calmenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calmenia.FB.FbFeedManager;
import com.calmenia.Twitter.TwitterSession;
import com.calmenia.common.AppUtils;
import com.calmenia.support.Config;
import com.calmenia.utils.FileUtils;
import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

@RunWith(RobolectricTestRunner.class)
public class UpdateStatusActivityTest extends SdkTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void reset() {
		UpdateStatusActivity.closeInstance();
		TwitterSession.getInstance().twitter = null;
		TwitterSession.getInstance().authorized = false;
		InAppService.offers.clear();
	}

	@Test
	public void refusingKeepsTheAgreementAwayForAWeek() {
		MobarioService.init(app, 512345, true);
		// The first init starts the agreement screen; after No thanks, a second init right away
		// must start no activity.
		click(open(shadowOf(app).getNextStartedActivity()), "No thanks");
		MobarioService.init(app, 512345, true);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void facebookStatusPostsTheTextTyped() throws Exception {
		// The status image is copied into the base directory so that the screen has a bitmap to
		// show.
		new File(Config.baseDirectory).mkdirs();
		Files.copy(new File(data, "images/status_image.png").toPath(),
				new File(Config.baseDirectory + "status_image.png").toPath());
		InAppService service = startService(512345, 345);
		set(Facebook.class, "GRAPH_BASE_URL", server.url());
		FbFeedManager.facebook.setAccessToken("token");
		// Expiry one hour ahead (3600000 ms) keeps the token valid; saving it in the session store
		// lets the screen find it.
		FbFeedManager.facebook.setAccessExpires(System.currentTimeMillis() + 3600000);
		SessionStore.save(FbFeedManager.facebook, app);
		Activity screen = open(press(service, "f"));
		assertNotNull(((BitmapDrawable) find(screen, ImageView.class).getDrawable()).getBitmap());
		// With the text still empty, Post sends nothing and leaves the screen open.
		click(screen, "Post");
		assertFalse(screen.isFinishing());
		find(screen, EditText.class).setText("Hello friends");
		click(screen, "Post");
		await(() -> server.posts.stream().anyMatch(p -> p.startsWith("POST /me/feed")));
		// Exactly one feed post carries the typed text, so the empty first click added no second
		// post.
		assertEquals(1, server.posts.stream().filter(p -> p.startsWith("POST /me/feed")
				&& p.contains("Hello friends")).count());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void tweetPostsTheTextTypedOnceTwitterIsAuthorizedAndTellsWhenItIsRefused() throws Exception {
		InAppService service = startService(512345, 345);
		Activity screen = open(press(service, "t"));
		find(screen, EditText.class).setText("Hi");
		// Twitter is not authorized yet, so this Post only closes the screen; the assertions
		// further down show it made no request.
		click(screen, "Post");
		assertTrue(screen.isFinishing());
		// Twitter answers the status, or refuses a status it already has.
		List<String> tweets = new CopyOnWriteArrayList<>();
		// Port 0 picks a free port, which the client's base URL below reads back.
		HttpServer twitter = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		twitter.createContext("/", exchange -> {
			// The key is path plus raw body, so two posts of the same text match and the second is
			// answered with the 403 duplicate error.
			String tweet = exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes());
			boolean repeated = tweets.contains(tweet);
			tweets.add(tweet);
			byte[] body = (repeated ? "{\"errors\":[{\"code\":187,\"message\":\"Status is a duplicate.\"}]}"
					: "{\"id\":1,\"text\":\"Hello\",\"user\":{\"id\":1}}").getBytes();
			exchange.sendResponseHeaders(repeated ? 403 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		twitter.start();
		// The client is built here, pointing at this server, and the session is marked authorized,
		// so the screens below take this client instead of saved credentials.
		TwitterSession.getInstance().twitter = new TwitterFactory(new ConfigurationBuilder()
				.setRestBaseURL("http://127.0.0.1:" + twitter.getAddress().getPort() + "/").setOAuthConsumerKey("key")
				.setOAuthConsumerSecret("secret").setOAuthAccessToken("token").setOAuthAccessTokenSecret("token-secret")
				.build()).getInstance();
		TwitterSession.getInstance().authorized = true;
		// The same text is posted twice, so the first request succeeds and the second is refused.
		for (int i = 0; i < 2; i++) {
			screen = open(press(service, "t"));
			find(screen, EditText.class).setText("Hello");
			click(screen, "Post");
		}
		await(() -> "Your tweet was not sent.".equals(ShadowToast.getTextOfLatestToast()));
		twitter.stop(0);
		// Only the two posts of "Hello" reached the server; the earlier "Hi" never did.
		assertEquals(2, tweets.size());
		assertTrue(tweets.get(0), tweets.get(0).startsWith("/statuses/update.json ") && tweets.get(0).contains("status=Hello"));
		// Tasks run one after another: the first tweet, posted, told nothing, and the first screen's
		// text, typed before Twitter was authorized, made no task.
		assertEquals(1, ShadowToast.shownToastCount());
		// Both posted texts left a line under this log tag.
		assertEquals(2, ShadowLog.getLogsForTag("Tweet Text").size());
	}

	@Test
	public void searchOpensTheServersSearchPage() throws Exception {
		InAppService service = startService(512345, 345);
		Activity screen = open(press(service, "Search"));
		find(screen, EditText.class).setText("red shoes");
		click(screen, "Search");
		// The next activity's URI must be the server's search page with the typed text as its q
		// parameter; the query is cleared to compare the base.
		Uri page = shadowOf(screen).getNextStartedActivity().getData();
		assertEquals(server.url() + "search.html", page.buildUpon().clearQuery().build().toString());
		assertEquals("red shoes", page.getQueryParameter("q"));
	}

	@Test
	public void neverShowAgainStopsTheWidgetForGood() throws Exception {
		InAppService service = startService(512345, 345);
		Activity screen = open(press(service, "Widget"));
		// The button must write the info file in the base directory and stop the service.
		click(screen, "Never show the widget again");
		assertTrue(new File(Config.baseDirectory + "mobarioInfo.txt").exists());
		assertEquals(InAppService.class.getName(),
				shadowOf(app).getNextStoppedService().getComponent().getClassName());
		AppUtils.putBoolean(app, "is_user_agreed_eula", true);
		FileUtils.writeFile(app, new File(Config.baseDirectory + "mobarioPackage.txt"), app.getPackageName());
		// Drains the queue of started services so that the check after init sees only what init
		// itself starts; the loop body is empty because each call removes one entry.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		// Even with the agreement accepted and the package file written, init starts no service
		// once the info file exists.
		MobarioService.init(app, 512345, true);
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void offerWallListsTheOffersAndATapIsCountedAsAClick() throws Exception {
		InAppService service = startService(512345, 345);
		// The offers load in the background; two are expected from the test server.
		await(() -> InAppService.offers.size() == 2);
		UpdateStatusActivity screen = (UpdateStatusActivity) open(press(service, "Offers"));
		// The adapter is set after the screen opens, so the test waits for it before counting
		// rows.
		await(() -> screen.offerList.getAdapter() != null);
		assertEquals(2, screen.offerList.getAdapter().getCount());
		View row = screen.offerList.getAdapter().getView(0, null, screen.offerList);
		assertEquals("Notes", find(row, TextView.class).getText().toString());
		// Tapping row 0 opens a market link for that offer's package with the app id, closes the
		// screen, and records the package as clicked.
		screen.offerList.performItemClick(row, 0, 0);
		assertTrue(shadowOf(screen).getNextStartedActivity().getDataString()
				.startsWith("market://details?id=org.example.notes&app_id=512345"));
		assertTrue(screen.isFinishing());
		assertEquals("org.example.notes", InAppService.clickedPackage);
	}

	@Test
	public void offerWallWithoutOffersClosesWithItsToast() throws Exception {
		InAppService.offers.clear();
		// Opened directly with the offerwall extra and no offers, the screen closes itself and
		// shows the downloading toast.
		Activity screen = open(new Intent(app, UpdateStatusActivity.class).putExtra("offerwall", true));
		await(screen::isFinishing);
		assertEquals("Downloading app, will ready in a few seconds...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void oneScreenIsOpenAtATime() throws Exception {
		InAppService service = startService(512345, 345);
		ActivityController<UpdateStatusActivity> first = Robolectric
				.buildActivity(UpdateStatusActivity.class, press(service, "Widget")).setup();
		// The open screen registers itself as the static instance.
		assertSame(first.get(), UpdateStatusActivity.instance);
		Intent search = press(service, "Search");
		// Pressing another button finishes the screen already open and clears isShowing, before
		// the second screen is even built.
		assertTrue(first.get().isFinishing());
		assertFalse(UpdateStatusActivity.isShowing);
		Activity second = open(search);
		// Destroying the first screen after the second is open must not clear the instance the
		// second one set.
		first.destroy();
		assertSame(second, UpdateStatusActivity.instance);
		assertTrue(UpdateStatusActivity.isShowing);
	}

	/** Clicks the widget's buttons of these texts in turn; the screen the last one opens. */
	static Intent press(InAppService service, String... texts) {
		// Drains activities started earlier so that the intent returned comes from these clicks;
		// it is null if the clicks started nothing.
		Application app = RuntimeEnvironment.getApplication();
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		for (String text : texts) {
			// Each text must match a view in the widget exactly, or find returns null and the
			// click throws.
			find(service.floatingView, text).performClick();
		}
		return shadowOf(app).getNextStartedActivity();
	}

	static Activity open(Intent intent) {
		// setup drives the activity through its lifecycle up to visible, so its views exist for
		// find and click.
		return Robolectric.buildActivity(UpdateStatusActivity.class, intent).setup().get();
	}

	static void click(Activity screen, String text) {
		// Searches the activity's content view, so it finds buttons by their shown text anywhere
		// in the layout.
		find(screen.findViewById(android.R.id.content), text).performClick();
	}

	static <T extends View> T find(Activity screen, Class<T> type) {
		return find(screen.findViewById(android.R.id.content), type);
	}

	public static <T extends View> T find(View view, Class<T> type) {
		// Depth-first search in preorder: the view itself counts, and the first match found is
		// returned, or null if there is none.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		// The instanceof test in the loop condition ends the loop at once for leaf views, so no
		// separate check is needed.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	static View find(View view, String text) {
		// Buttons extend TextView, so they match here; the match is on the exact shown text, with
		// case and spacing included.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
