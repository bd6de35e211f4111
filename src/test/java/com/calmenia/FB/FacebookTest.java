package com.calmenia.FB;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.calmenia.InAppService;
import com.calmenia.MobarioService;
import com.calmenia.SdkTest;
import com.calmenia.UpdateStatusActivityTest;
import com.calmenia.support.Config;
import com.facebook.AppEventsLogger;
import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Facebook's pages, login and session loop, with Facebook's REST and Graph calls on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class FacebookTest extends SdkTest {
	private final long now = System.currentTimeMillis() / 1000;
	private final List<String> calls = new CopyOnWriteArrayList<>();
	private HttpServer facebook;
	private String picture;
	/** The time of a friend request that waits on Facebook, 0 while there is none. */
	private long friendRequestTime;

	@Before
	public void startFacebook() throws Exception {
		picture = server.url() + "images/icon.png";
		facebook = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		facebook.createContext("/", exchange -> {
			String call = exchange.getRequestMethod() + " " + URLDecoder.decode(
					exchange.getRequestURI().getRawPath() + "?" + exchange.getRequestURI().getRawQuery() + " "
							+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
					StandardCharsets.UTF_8);
			calls.add(call);
			byte[] body = answer(call).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		facebook.start();
		String url = "http://127.0.0.1:" + facebook.getAddress().getPort() + "/";
		set(Facebook.class, "RESTSERVER_URL", url + "restserver.php");
		set(Facebook.class, "GRAPH_BASE_URL", url);
		FbFeedManager fb = FbFeedManager.getInstance();
		fb.feedItemsByTime.clear();
		fb.notifications.clear();
		fb.threadsByTime.clear();
		fb.profiles.clear();
		fb.feedUpdated = fb.notifUpdated = fb.commentsUpdated = false;
		fb.notifSince = 0;
	}

	@After
	public void stopFacebook() {
		facebook.stop(0);
	}

	/** Facebook's answers (quoted with ' here): the feed, notifications, threads and the user row. */
	private String answer(String call) {
		String answer = "true";
		if (call.contains("FROM stream")) {
			answer = "[{'fql_result_set':[{'post_id':'7_1','created_time':" + (now - 150) + ",'message':'Hello world',"
					+ "'description':null,'type':46,'actor_id':7,'attachment':{'href':'http://example.com/p'},"
					+ "'likes':{'count':3},'comment_info':{'comment_count':2}},{'post_id':'7_2','created_time':" + (now - 3000)
					+ ",'message':'','description':null,'type':80,'actor_id':7,'attachment':{'fb_object_type':''},"
					+ "'likes':{'count':0},'comment_info':{'comment_count':0}}]},{'fql_result_set':[" + profile(7, "Ann") + "]}]";
		} else if (call.contains("FROM notification")) {
			long since = Long.parseLong(call.replaceAll("(?s).*updated_time > (\\d+).*", "$1"));
			String found = friendRequestTime > since ? "{'sender_id':10,'updated_time':" + friendRequestTime
					+ ",'object_type':'friend','title_text':'Farid Haddad sent you a friend request.','href':'http://example.com/f'}," : "";
			if (now - 7200 > since) {
				found += "{'sender_id':8,'updated_time':" + (now - 7200) + ",'object_type':'stream',"
						+ "'title_text':'Bo likes your post','href':'http://example.com/n'},";
			}
			answer = "[{'fql_result_set':[" + found.replaceAll(",$", "") + "]},{'fql_result_set':["
					+ profile(8, "Bo") + "," + profile(10, "Farid Haddad") + "]}]";
		} else if (call.contains("FROM thread")) {
			answer = "[{'fql_result_set':[{'thread_id':'t1','updated_time':" + (now - 60) + ",'viewer_id':1,"
					+ "'recipients':[1,9],'snippet':'See you'}]},{'fql_result_set':[" + profile(9, "Cy") + "]}]";
		} else if (call.contains("FROM user")) {
			answer = "[{'uid':1,'pic_square':'" + picture + "','first_name':'Me','last_name':'Too','sex':'female',"
					+ "'birthday_date':'01/02/1990','email':'me@example.com','relationship_status':'Single'}]";
		}
		return answer.replace('\'', '"');
	}

	private String profile(int id, String name) {
		return "{'id':" + id + ",'name':'" + name + "','pic_square':'" + picture + "'}";
	}

	/** A session saved as SessionStore saves it and, if mail is given, the user's mail. */
	private static InAppService startLoggedIn(String mail) {
		Application app = RuntimeEnvironment.getApplication();
		Facebook session = new Facebook("calmenia");
		session.setAccessToken("token-1");
		session.setAccessExpires(System.currentTimeMillis() + 86400000L);
		SessionStore.save(session, app);
		if (mail != null) {
			app.getSharedPreferences(app.getPackageName(), 0).edit().putString("USER_FB_MAIL", mail).commit();
		}
		return startService(512345, 345);
	}

	private int count(String part) {
		return (int) calls.stream().filter(call -> call.contains(part)).count();
	}

	/** Whether the feed, the notifications and the threads were each requested n times. */
	private boolean loaded(int n) {
		return count("FROM stream") == n && count("FROM notification") == n && count("FROM thread") == n;
	}

	@Test
	public void loginButtonOpensFacebooksDialogWhoseRedirectLogsIn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		InAppService service = startService(512345, 345);
		assertEquals(1, service.viewFlipper.getDisplayedChild());
		service.viewFlipper.getChildAt(1).performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(FbLogin.class.getName(), started.getComponent().getClassName());
		// Robolectric grants none of the manifest's permissions; the app's events are not sent to Facebook.
		shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
		AppEventsLogger.setFlushBehavior(AppEventsLogger.FlushBehavior.EXPLICIT_ONLY);
		ActivityController<FbLogin> controller = Robolectric.buildActivity(FbLogin.class, started).create();
		FbLogin login = controller.get();
		shadowOf(Looper.getMainLooper()).idle();
		// No Facebook app on the device: the library's dialog shows Facebook's OAuth page.
		WebView page = UpdateStatusActivityTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
				WebView.class);
		String url = URLDecoder.decode(shadowOf(page).getLastLoadedUrl(), StandardCharsets.UTF_8);
		assertTrue(url, url.contains("client_id=" + Config.facebookAppId));
		assertTrue(url, url.contains("scope=" + String.join(",", FbLogin.PERMISSIONS)));

		// Facebook's answer, which can't be had here: its redirect with a token.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page,
				"fbconnect://success#access_token=token-2&expires_in=86400");
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("token-2", app.getSharedPreferences("facebook-session", 0).getString(Facebook.TOKEN, null));
		assertEquals(0, service.viewFlipper.getDisplayedChild());
		assertTrue(login.isFinishing());
		await(() -> service.stateView.getText().toString().equals("Facebook: logged in"));
		await(() -> count("FROM user") == 1); // ConnectorHandler what=1 -> checkLogin, and the pages load
		await(() -> service.newsFeedItems[0].textView.getText().toString().equals("Ann: Hello world"));
		await(() -> server.posts.toString().contains("\"category\":5,\"action\":42"));
		assertTrue(ShadowLog.getLogsForTag("Tracker").toString().contains("Login success facebook"));
		controller.destroy();
	}

	@Test
	public void pagesShowTheFeedNotificationsAndThreads() throws Exception {
		FbLogin.cachedThreads.add("old");
		InAppService service = startLoggedIn("me@example.com");
		await(() -> service.newsFeedItems[0].postId != null && service.notificationItems[0].link != null
				&& service.messageItems[0].textView.getText().toString().equals("Cy: See you"));
		assertEquals("Ann: Hello world", service.newsFeedItems[0].textView.getText().toString());
		assertEquals("2 minutes ago", service.newsFeedItems[0].timeView.getText().toString());
		assertEquals("3", service.likeCountView.getText().toString());
		assertEquals("2", service.commentCountView.getText().toString());
		// a post with no text of its own gets one from its type
		assertEquals("Ann: Ann posted a new Link", service.newsFeedItems[1].textView.getText().toString());
		// a space before LIMIT
		assertTrue(calls.toString(), calls.toString().matches("(?s).*created_time > \\d+ LIMIT 20.*"));
		assertEquals("Bo likes your post", service.notificationItems[0].textView.getText().toString());
		assertEquals("2 hours ago", service.notificationItems[0].timeView.getText().toString());
		assertEquals(new SimpleDateFormat("dd-MMM-yyyy").format(new Date((now - 60) * 1000)),
				service.messageItems[0].timeView.getText().toString());
		assertTrue(FbLogin.cachedThreads.isEmpty());
	}

	@Test
	public void userInfoIsSavedAndLogged() throws Exception {
		InAppService service = startLoggedIn(null);
		await(() -> "me@example.com".equals(InAppService.preferences.getString("USER_FB_MAIL", null)));
		assertEquals("female", InAppService.preferences.getString("USER_FB_GENDER", null));
		assertEquals("01/02/1990", InAppService.preferences.getString("USER_FB_BIRTHDAY", null));
		await(() -> count("FROM stream") == 1); // ConnectorHandler (2, 7)
		await(() -> server.posts.toString().contains("\"email\":\"me@example.com\""));
	}

	@Test
	public void sessionLoopLoadsAtStartOnReconnectAndEveryFiveMinutes() throws Exception {
		InAppService service = startLoggedIn("me@example.com");
		await(() -> loaded(1));
		assertEquals(0, count("FROM user")); // a saved mail: (2, 6), no checkLogin
		await(() -> FbFeedManager.getInstance().notifSince >= now); // the feed answer moved it
		friendRequestTime = FbFeedManager.getInstance().notifSince + 1;

		Application app = RuntimeEnvironment.getApplication();
		set(MobarioService.class, "appContext", app); // MobarioService.init started the service
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(
				ConnectivityManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(
						NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
						NetworkInfo.State.CONNECTED)));
		// the connector's new pass, (2, 6), loads the pages once; the session updater does not
		await(() -> loaded(2) && "http://example.com/f".equals(service.notificationItems[0].link));
		assertEquals(2, ShadowLog.getLogsForTag("Connector").stream()
				.filter(log -> log.msg.equals("FB session exists")).count());
		// the new notification once, above the older one
		assertEquals(2, service.notificationItems.length);
		assertEquals("Bo likes your post", service.notificationItems[1].textView.getText().toString());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		await(() -> loaded(3));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		await(() -> loaded(4));
	}
}
