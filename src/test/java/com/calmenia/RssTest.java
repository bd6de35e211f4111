/*
 * Tests the RSS part of InAppService: serveFeeds writes a package.json listing two feeds, plus
 * their RSS files, into the server data. On start the service loads package.json and registers
 * each feed in FeedRegistry with an unloaded FeedContent. Periodic reloads then fill that content,
 * and RssShowRunnable shows a feed as swipeable pages. InAppService.feedContents is shared with
 * the service's loading work, so every read here takes InAppService.feedLock.
 */
package com.calmenia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.calmenia.support.Config;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class RssTest extends SdkTest {

	@Before
	public void serveFeeds() throws Exception {
		// settle() first lets an earlier service finish, so nothing refills the feed maps after
		// they are cleared.
		InAppServiceTest.settle();
		FeedRegistry.feeds.clear();
		synchronized (InAppService.feedLock) {
			InAppService.feedContents.clear();
		}
		// Feed urls are relative, so the service resolves them against the server url, for example
		// feeds/world.xml becomes server.url() + "feeds/world.xml".
		write("package.json", "{\"feeds\": ["
				+ "{\"id\": 1, \"title\": \"Sport\", \"category\": \"SPORT\", \"url\": \"feeds/sport.xml\","
				+ " \"color\": \"#3366CC\", \"header\": \"rss_header\", \"icon\": \"rss_icon\"},"
				+ "{\"id\": 2, \"title\": \"World\", \"category\": \"NEWS\", \"url\": \"feeds/world.xml\","
				+ " \"color\": \"#FF7043\", \"header\": \"rss_header\", \"icon\": \"rss_icon\"}]}");
		// Sport gets 4 items and World gets 6, one more than the five pages a feed keeps.
		feed("Sport", 4);
		feed("World", 6);
	}

	@Test
	public void packageSettingsRegisterTheFeedsAndReloadDaily() throws Exception {
		InAppService service = startService(512345, 345);
		await(() -> service.packageJson != null);
		// The package.json loader is still posted after it succeeds, which is how the settings are
		// reloaded later.
		assertTrue(service.handler.hasCallbacks(service.packageJsonLoader));
		assertTrue(service.rssAvailable);
		FeedConfig world = (FeedConfig) FeedRegistry.feeds.get(2);
		assertEquals("World", world.title);
		assertEquals(server.url() + "feeds/world.xml", world.url);
		// The color "#FF7043" is stored with full alpha added, giving 0xFFFF7043.
		assertEquals(0xFFFF7043, world.indicatorColor);
		assertEquals("rss_header", world.headerImage);
		assertEquals("rss_icon", world.iconImage);
		assertEquals("SPORT", ((FeedConfig) FeedRegistry.feeds.get(1)).category);
		// Both feeds get a content entry as soon as they are registered, but it is not loaded yet.
		assertEquals(2, InAppService.feedContents.size());
		assertFalse(content(2).loaded);
	}

	@Test
	public void periodicReloadKeepsTheFirstFiveEntriesOfEachFeed() throws Exception {
		InAppService service = startService(512345, 345);
		await(() -> service.rssAvailable);
		// Twenty minutes of looper time lets the periodic feed reload run.
		shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(20));
		await(() -> content(2).loaded);
		FeedContent world = content(2);
		// World has six items, and only the first five are kept, in feed order.
		assertEquals(Arrays.asList("World 1", "World 2", "World 3", "World 4", "World 5"), world.titles);
		assertEquals(server.url() + "story/World5", world.links.get(4));
		assertEquals(server.url() + "images/rss_icon.png", world.imageUrls.get(4));
		// The escaped description is unescaped by XML parsing and kept as HTML markup.
		assertEquals("<b>Text 5</b>", world.descriptions.get(4));
		assertFalse(content(1).loaded);
	}

	@Test
	public void rssPageShowsTheFeedPagesItAndOpensTheLinkTapped() throws Exception {
		// The header and icon images are put into the shared folder, so the page can draw them
		// without waiting for a download.
		for (String image : new String[] { "rss_header", "rss_icon" }) {
			new File(Config.baseDirectory).mkdirs();
			Files.copy(new File(data, "images/" + image + ".png").toPath(),
					new File(Config.baseDirectory + image + ".png").toPath());
		}
		InAppService service = startService(512345, 345);
		await(() -> service.rssAvailable);
		service.handler.post(new RssShowRunnable(service, 2));
		// The flipper gets one page per kept entry, so five for World.
		await(() -> service.rssFlipper.getChildCount() == 5);
		assertTrue(service.isWindowOpen());
		// Child 2 of the main flipper is the RSS view.
		assertEquals(2, service.mainFlipper.getDisplayedChild());
		assertEquals(0xFFFF7043, service.rssIndicator.getCurrentTextColor());
		assertNotNull(((BitmapDrawable) service.rssHeaderView.getBackground()).getBitmap());
		assertNotNull(((BitmapDrawable) service.rssIconView.getBackground()).getBitmap());
		PageItem first = service.rssItems[0];
		assertEquals("World 1\nText 1", first.textView.getText().toString());
		await(() -> first.imageView.getDrawable() != null);

		// Moving left from x=200 to 100 goes to the next page and tracks one swipe for the feed.
		touch(service.rssFlipper, 200, 150, 100);
		assertEquals(1, service.rssFlipper.getDisplayedChild());
		assertEquals("\u25CB\u25CF\u25CB\u25CB\u25CB", service.rssIndicator.getText().toString());
		assertEquals(1, ShadowLog.getLogsForTag("Tracker").stream()
				.filter(log -> log.msg.contains("Swipe on RSS : World")).count());
		// The opposite swipe goes back to the first page.
		touch(service.rssFlipper, 100, 150, 200);
		assertEquals(0, service.rssFlipper.getDisplayedChild());

		// A touch that does not move counts as a tap and opens the page's story link.
		touch(service.rssFlipper, 100, 100, 100);
		assertEquals(server.url() + "story/World1", shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity().getDataString());
	}

	private static FeedContent content(int id) {
		// Takes the same lock the service uses, so the entry is read only when no other thread is
		// changing the map.
		synchronized (InAppService.feedLock) {
			return (FeedContent) InAppService.feedContents.get(id);
		}
	}

	/** A finger put down at x, moved to x2 and lifted at x3. */
	private static void touch(View view, float x, float x2, float x3) {
		long time = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 50, 0));
		// A MOVE event is sent only when the finger actually moves, so a tap is just DOWN followed
		// by UP.
		if (x2 != x) {
			view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, x2, 50, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x3, 50, 0));
		// Idling runs whatever the touch posted before the caller checks the result.
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Builds an RSS 2.0 file whose item i has the title "name i", a story link, an escaped bold
	 * description and a PNG enclosure served by the server.
	 */
	private void feed(String name, int items) throws Exception {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>")
				.append(name).append("</title>");
		for (int i = 1; i <= items; i++) {
			xml.append("<item><title>").append(name).append(' ').append(i).append("</title><link>")
					.append(server.url()).append("story/").append(name).append(i)
					.append("</link><description>&lt;b&gt;Text ").append(i).append("&lt;/b&gt;</description>")
					.append("<enclosure url=\"").append(server.url()).append("images/rss_icon.png\" type=\"image/png\"/></item>");
		}
		// The file name is the lowercase feed name, matching the urls in package.json.
		write("feeds/" + name.toLowerCase() + ".xml", xml.append("</channel></rss>").toString());
	}

	private void write(String name, String text) throws Exception {
		Files.write(new File(data, name).toPath(), text.getBytes("UTF-8"));
	}
}
