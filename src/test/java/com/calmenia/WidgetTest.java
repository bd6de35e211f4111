/*
 * Drives the floating widget, which the service adds to the window manager, with synthetic touches
 * on the main looper, and checks toggling, dragging, closing, paging through the swiped flippers,
 * filling pages from the Facebook and Twitter caches, the menu, the buttons' intents and the idle
 * timeout. start empties the shared Facebook feeds and feed contents and closes any open screen
 * before starting a fresh service, because these are static and outlive a test. Touches go through
 * touch, which dispatches one MotionEvent; tap, swipe and drag build gestures from it and run the
 * main looper's queued work with idle, so that posted UI updates land before the assertions.
 */
package com.calmenia;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.calmenia.FB.FbFeedManager;
import com.calmenia.FB.FeedItem;
import com.calmenia.FB.PostItem;
import com.calmenia.Twitter.TweetCache;
import com.calmenia.support.Config;
import com.calmenia.utils.FileUtils;
import com.facebook.android.Facebook;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import twitter4j.json.DataObjectFactory;
import twitter4j.util.TimeSpanConverter;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest extends SdkTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * In seconds, to match the post and notification times below; a post made at now - 7200 is
	 * shown as "2 hours ago".
	 */
	private final long now = System.currentTimeMillis() / 1000;
	private InAppService service;
	private View handle;

	@Before
	public void start() throws Exception {
		FbFeedManager fb = FbFeedManager.getInstance();
		fb.feedItemsByTime.clear();
		fb.threadsByTime.clear();
		fb.notifications.clear();
		synchronized (InAppService.feedLock) {
			// Feed contents are cleared under the service's own lock, so that a background refresh
			// cannot touch them at the same time.
			InAppService.feedContents.clear();
		}
		UpdateStatusActivity.closeInstance();
		new File(Config.baseDirectory).mkdirs();
		service = startService(512345, 345);
		// The widget's first child is the handle that all taps and drags go to.
		handle = service.floatingView.getChildAt(0);
	}

	@Test
	public void tapTogglesLongPressDragsAndXClosesWithTheTimer() throws Exception {
		assertTrue(((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews()
				.contains(service.floatingView));
		tap(handle);
		assertTrue(service.isWindowOpen());
		tap(handle);
		assertFalse(service.isWindowOpen());

		// Dragging must keep the gravity and set x and y to the finger's offset: a drag of 30, 60
		// from 0, 0 gives x 30 and y 60.
		int gravity = ((WindowManager.LayoutParams) service.floatingView.getLayoutParams()).gravity;
		drag(30, 60);
		WindowManager.LayoutParams params = (WindowManager.LayoutParams) service.floatingView.getLayoutParams();
		assertEquals(gravity, params.gravity);
		assertEquals(30, params.x);
		assertEquals(60, params.y);
		assertFalse(service.isWindowOpen());

		tap(handle);
		button("X").performClick();
		// X writes a timer file with an epoch-millisecond time more than 23 hours ahead, then the
		// service stops itself.
		long timer = Long.parseLong(FileUtils.readTextFile(
				new File(MobarioService.directory + MobarioService.timerFileName), app));
		assertTrue(timer > System.currentTimeMillis() + 23 * 3600000L);
		assertTrue(shadowOf(service).isStoppedBySelf());
	}

	@Test
	public void swipesMoveThePagesAndTheNewsFeedItems() throws Exception {
		set(Facebook.class, "GRAPH_BASE_URL", server.url());
		// p1 is two minutes old with 3 likes; p2 is two hours old with no likes and 5 comments.
		post("p1", now - 120, "3", "0");
		post("p2", now - 7200, "0", "5");
		service.refreshView(0, 0);
		idle();
		tap(handle);
		// An upward swipe on the snippet moves the vertical flipper to the news page, and the page
		// shows the newest post, p1, with its like count.
		swipe(service.snippetView, 50, 100, 50, 40);
		assertEquals(1, service.verticalFlipper.getDisplayedChild());
		assertEquals("\u25CF\u25CB", service.pageIndicator.getText().toString());
		assertEquals("3", service.likeCountView.getText().toString());

		// A leftward swipe shows the second news item; a like count of "0" hides the count view.
		swipe(service.newsFeedFlipper, 100, 50, 20, 50);
		assertEquals(1, service.newsFeedFlipper.getDisplayedChild());
		assertEquals("\u25CB\u25CF", service.pageIndicator.getText().toString());
		assertEquals("2 hours ago", service.newsFeedItems[1].timeView.getText().toString());
		assertEquals(View.INVISIBLE, service.likeCountView.getVisibility());
		assertEquals("5", service.commentCountView.getText().toString());
		service.likeIcon.performClick();
		// The like icon acts on the item on show, so the like goes to p2.
		await(() -> server.posts.stream().anyMatch(p -> p.startsWith("POST /p2/likes")));

		swipe(service.newsFeedFlipper, 50, 100, 50, 40);
		swipe(service.messagesFlipper, 100, 50, 20, 50);
		swipe(service.messagesFlipper, 50, 100, 50, 40);
		swipe(service.notificationsFlipper, 50, 100, 50, 40);
		// Up, left, up and up from the news page land on vertical page 4.
		assertEquals(4, service.verticalFlipper.getDisplayedChild());
		swipe(service.verticalFlipper, 250, 100, 250, 160); // the status page, beside its buttons
		assertEquals(3, service.verticalFlipper.getDisplayedChild());
		// Each downward swipe goes back one page, 3 to 2 and then 2 to 1, and the news flipper
		// still shows its second item.
		swipe(service.notificationsFlipper, 50, 40, 50, 100);
		swipe(service.messagesFlipper, 50, 40, 50, 100);
		assertEquals(1, service.verticalFlipper.getDisplayedChild());
		assertEquals("\u25CB\u25CF", service.pageIndicator.getText().toString());
	}

	@Test
	public void codesFillThePagesOnTheMainThread() throws Exception {
		FbFeedManager fb = FbFeedManager.getInstance();
		post("p1", now - 120, "1", "2");
		fb.threadsByTime.put(now, new com.calmenia.messages.AppUtils("Ann", "01-Aug-2026", "hi",
				new ImageView(app), "t1"));
		FeedItem note = new FeedItem();
		note.image = new ImageView(app);
		note.title = "Bob likes your post";
		note.updatedTime = String.valueOf(now - 180);
		fb.notifications.add(note);
		// Refreshing from another thread must still fill the pages; the test waits until the
		// notification text appears.
		new Thread(() -> service.refreshView(0, 0)).start();
		await(() -> service.notificationItems[0].textView.getText().toString().equals(note.title));
		// Filling the pages leaves the main flipper on its first child.
		assertEquals(0, service.viewFlipper.getDisplayedChild());
		assertEquals("Bob: post p1", service.newsFeedItems[0].textView.getText().toString());
		assertEquals("Ann: hi", service.messageItems[0].textView.getText().toString());
		assertEquals("01-Aug-2026", service.messageItems[0].timeView.getText().toString());
		// The notification is 180 seconds old, so the label reads "3 minutes ago".
		assertEquals("3 minutes ago", service.notificationItems[0].timeView.getText().toString());

		// Two home tweets and one mention are cached; after the refresh codes below, the second
		// news item shows the second home tweet and the message page shows the mention.
		TweetCache.getInstance().storeHome(Arrays.asList(tweet(1, "ann", "one"), tweet(2, "bob", "two")));
		TweetCache.getInstance().storeMentions(Arrays.asList(tweet(3, "cid", "@you three")));
		service.refreshView(10, 0);
		service.refreshView(11, 0);
		service.refreshView(13, 0);
		idle();
		assertEquals("@bob: two", service.newsFeedItems[1].textView.getText().toString());
		assertEquals("@cid: @you three", service.messageItems[0].textView.getText().toString());
		assertEquals("Twitter: signed in", service.stateView.getText().toString());
		tap(handle);
		swipe(service.snippetView, 50, 100, 50, 40);
		swipe(service.newsFeedFlipper, 100, 50, 20, 50);
		assertEquals(1, service.newsFeedFlipper.getDisplayedChild());
		// The expected label is computed at run time from the cached tweet's time, so the check
		// does not depend on the clock.
		String label = new TimeSpanConverter().toTimeSpanString(TweetCache.getInstance().home.get(1).getCreatedAt());
		assertEquals(label, service.newsFeedItems[1].timeView.getText().toString());
		swipe(service.newsFeedFlipper, 50, 100, 50, 40);
		swipe(service.messagesFlipper, 100, 50, 20, 50);
		assertEquals(2, service.verticalFlipper.getDisplayedChild());
		assertEquals(label, service.messageItems[0].timeView.getText().toString());

		service.refreshView(14, 0);
		idle();
		// After code 14 the state line reads Facebook again.
		assertEquals("Facebook: logged in", service.stateView.getText().toString());
		swipe(service.messagesFlipper, 50, 40, 50, 100);
		swipe(service.newsFeedFlipper, 20, 50, 100, 50);
		assertEquals(0, service.newsFeedFlipper.getDisplayedChild());
	}

	@Test
	public void menuOpensTheAdTheHelpAndACategorysFeeds() throws Exception {
		// The menu's category buttons are used only after the service reports its feeds as
		// available.
		await(() -> service.rssAvailable);
		tap(handle);
		button("Menu").performClick();
		button("Ad").performClick();
		// Ad starts the ad activity; Help starts an activity with the tutorial flag; after these,
		// the widget window closes.
		assertEquals(YBrandtTestActivity.class.getName(), nextActivity().getComponent().getClassName());
		button("Help").performClick();
		assertTrue(nextActivity().getBooleanExtra("is_tutorial", false));
		idle();
		assertFalse(service.isWindowOpen());

		tap(handle);
		button("Menu").performClick();
		button("NEWS").performClick();
		// NEWS opens the category page titled News, and Back returns to the menu list.
		assertEquals(1, service.menuFlipper.getDisplayedChild());
		assertEquals("News", service.categoryTitle.getText().toString());
		button("Back").performClick();
		assertEquals(0, service.menuFlipper.getDisplayedChild());
		button("NEWS").performClick();
		// Choosing a feed selects feed 1, shows the main flipper's third child with the popup
		// hidden, and keeps the window open until the handle is tapped.
		button("Daily news").performClick();
		idle();
		assertFalse(service.popupVisible);
		assertEquals(2, service.mainFlipper.getDisplayedChild());
		assertEquals(1, service.currentFeedId);
		assertTrue(service.isWindowOpen());
		tap(handle);
		assertEquals(0, service.mainFlipper.getDisplayedChild());
	}

	@Test
	public void buttonsOpenWhatTheirListenersOpen() throws Exception {
		// The surprise button needs the two products the test server supplies, so the test waits
		// for them.
		await(() -> InAppService.surpriseProducts.size() == 2);
		// Each pair holds a button's text and the activity_flag extra it must set; the first entry
		// also names the failing button in messages.
		String[][] buttons = { { "f", "facebook" }, { "t", "twitter" }, { "Share on Facebook", "facebook" },
				{ "Tweet", "twitter" }, { "Search", "search" } };
		for (String[] pair : buttons) {
			tap(handle);
			button(pair[0]).performClick();
			assertEquals(pair[0], pair[1], nextActivity().getStringExtra("activity_flag"));
			idle();
			assertFalse(pair[0], service.isWindowOpen());
		}
		tap(handle);
		button("Widget").performClick();
		assertEquals("widget", nextActivity().getStringExtra("activity_flag"));
		button("Surprise").performClick();
		String offer = nextActivity().getDataString();
		// Surprise opens a market link for one of the example packages, with the app id followed
		// by further parameters.
		assertTrue(offer, offer.matches("market://details\\?id=org\\.example\\.\\w+&app_id=512345&.*"));
		button("Offers").performClick();
		assertTrue(nextActivity().getBooleanExtra("offerwall", false));
		idle();
		assertFalse(service.isWindowOpen());
	}

	@Test
	public void idleWidgetClosesAndDocksAtTheLeftEdge() throws Exception {
		tap(handle);
		drag(120, 0);
		// 61 seconds of looper time pass the idle delay; the second run below shows that 60
		// seconds already close the window.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		assertFalse(service.isWindowOpen());
		// Without gravity the window sits in the middle of the screen, moved by x.
		int middle = (app.getResources().getDisplayMetrics().widthPixels - service.floatingView.getWidth()) / 2;
		// Docked means the left edge is at 0: for a 320-pixel screen and a 100-pixel widget,
		// middle is 110, so x must be -110.
		assertEquals(0, middle + service.windowParams.x);
		assertTrue(service.released);

		tap(handle);
		// Without a drag, the idle timeout still closes the window and leaves it released.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertFalse(service.isWindowOpen());
		assertTrue(service.released);
	}

	private void post(String id, long time, String likes, String comments) {
		PostItem post = new PostItem();
		post.postId = id;
		post.createdTime = String.valueOf(time);
		post.authorName = "Bob";
		post.message = "post " + id;
		post.link = "0";
		post.likeCount = likes;
		post.commentCount = comments;
		// One post per time key; the raw Vector matches the map's value type.
		FbFeedManager.getInstance().feedItemsByTime.put(time, new Vector(Arrays.asList(post)));
	}

	private static twitter4j.Status tweet(long id, String name, String text) throws Exception {
		// Every tweet gets the same fixed created_at, so expected labels are computed from the
		// cache, not written in.
		return DataObjectFactory.createStatus("{\"id\":" + id + ",\"text\":\"" + text
				+ "\",\"created_at\":\"Wed Aug 27 13:08:45 +0000 2008\",\"user\":{\"id\":9,\"screen_name\":\""
				+ name + "\"}}");
	}

	/** Long-presses the handle, then moves the finger by dx, dy. */
	private void drag(int dx, int dy) {
		touch(handle, ACTION_DOWN, 0, 0);
		// One second of looper time with the finger down lets the long-press fire before the move.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		touch(handle, ACTION_MOVE, dx, dy);
		touch(handle, ACTION_UP, dx, dy);
		idle();
	}

	private static void tap(View view) {
		// Down and up at the same point with no wait between them counts as a tap, not a
		// long-press.
		touch(view, ACTION_DOWN, 1, 1);
		touch(view, ACTION_UP, 1, 1);
		idle();
	}

	private static void swipe(View view, float x0, float y0, float x1, float y1) {
		touch(view, ACTION_DOWN, x0, y0);
		// The looper is run after the down so that handlers see it before the move arrives.
		idle();
		touch(view, ACTION_MOVE, x1, y1);
		touch(view, ACTION_UP, x1, y1);
		idle();
	}

	private static void touch(View view, int action, float x, float y) {
		// Down time and event time are both 0; the event is recycled after dispatch, since obtain
		// takes it from a pool.
		MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent nextActivity() {
		return shadowOf(app).getNextStartedActivity();
	}

	private View button(String text) {
		// Returns null if no view shows that text, so the caller's click would throw.
		return UpdateStatusActivityTest.find(service.floatingView, text);
	}
}
