/*
 * Exercises InAppService under Robolectric by starting it with SdkTest.startService, then driving
 * the main looper, the clock and system broadcasts and checking the service's static and instance
 * state. Much of that state is static (apps, countryCode, clickedPackage, offers), so resetService
 * runs after SdkTest.startServer and calls settle(), which lets an earlier test's work finish and
 * clears those statics. Failed loads are staged by renaming or rewriting files in the server's
 * data copy. ShadowLog entries serve as the evidence that loads failed and that events were
 * tracked.
 */
package com.calmenia;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.view.ViewGroup;

import com.calmenia.FB.FbFeedManager;
import com.calmenia.common.AppUtils;
import com.calmenia.products.Product;
import com.calmenia.support.Config;
import com.calmenia.support.DownloadState;
import com.calmenia.support.NetworkConnector;
import com.calmenia.util.OfferViewHolder;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class InAppServiceTest extends SdkTest {
	private Application app;

	@Before
	public void resetService() throws Exception {
		// Runs first, so callbacks posted by a service from an earlier test run and end before the
		// statics are reset and this test's service starts.
		settle();
		app = RuntimeEnvironment.getApplication();
		// These tests never call MobarioService.init, so the context it would normally leave
		// behind has to be put in place by hand.
		MobarioService.appContext = app; // as MobarioService.init leaves it
	}

	@Test
	public void startSetsUpTheServiceFromMobarioServicesIntent() throws Exception {
		InAppService service = startService(512345, 345);
		assertSame(service, InAppService.current);
		assertEquals(345, InAppService.subId);
		assertNotNull(InAppService.tracker);
		// Writing through the service's preferences and reading back through AppUtils shows that
		// both use the same preferences store.
		InAppService.preferences.edit().putString("campaign_id", "c7").commit();
		assertEquals("c7", AppUtils.getPreference(app, "campaign_id"));
		assertSame(service, FbFeedManager.getInstance().context.get());
		assertNotNull(FbFeedManager.facebookRunner);
		assertTrue(NetworkConnector.getInstance().isAlive());
		assertTrue(service.floatingView.isAttachedToWindow());
		assertFalse(ShadowLog.getLogsForTag("RUNNER").isEmpty());
		// The memory check is already posted on the service handler as soon as start returns.
		assertTrue(service.handler.hasCallbacks(service.memoryCheckRunnable));
	}

	@Test
	public void startLoadsCountryCodeAndOffers() throws Exception {
		InAppService service = startService(512345, 345);
		// Offers and the country code load off the main thread, so the test polls until both apps
		// are in the list.
		await(() -> InAppService.apps.size() == 2);
		assertEquals("us", InAppService.countryCode);
		assertEquals(2, InAppService.offers.size());
		assertEquals(2, InAppService.surpriseProducts.size());
		// After a successful load both loaders are still posted on the handler, so they run again
		// later instead of running only once.
		assertTrue(service.handler.hasCallbacks(service.appsLoader));
		assertTrue(service.handler.hasCallbacks(service.countryCodeLoader));
	}

	@Test
	public void failedLoadsAreRetriedWhileOnline() throws Exception {
		// Renaming the files makes the server's requests for them fail until show() puts them
		// back.
		hide("products.json", "package.json");
		File country = new File(data, "country.txt");
		String code = Files.readString(country.toPath());
		Files.writeString(country.toPath(), " u\n"); // fewer than two letters: no country code
		InAppService service = startService(512345, 345);
		// Both failures have to be logged before the country file is restored, so the first
		// attempt really did fail.
		await(() -> logged("Handler_msg_countrycode_failure") && logged("Handler_msg_packagejson_failed"));
		Files.writeString(country.toPath(), code);
		// Ten minutes of looper time lets the country-code retry run against the restored file,
		// while products.json is still hidden, so the apps load fails again.
		shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(10));
		await(() -> logged("Handler_msg_apps_json_failed"));
		assertEquals("us", InAppService.countryCode);
		show("products.json", "package.json");
		// With the files back, another hour of looper time lets the pending retries of the apps
		// and package.json loads succeed.
		shadowOf(getMainLooper()).idleFor(Duration.ofHours(1));
		await(() -> InAppService.apps.size() == 2 && service.packageJson != null);
	}

	@Test
	public void connectionLostThenBackResumesTheLoads() throws Exception {
		ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
		// No active network, so the service starts as if it were offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		hide("country.txt");
		Config.downloadRequested = true; // as MobarioService's start left it offline
		InAppService service = startService(512345, 345);
		// The country-code load is parked as pending while offline, yet package.json still arrives
		// because the server runs locally on 127.0.0.1.
		await(() -> service.countryCodePending && service.packageJson != null);

		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true));
		shadowOf(getMainLooper()).idle();
		// Losing the connection puts the download back to WAITING_TO_BEGIN and removes the posted
		// package.json reload.
		assertEquals(DownloadState.WAITING_TO_BEGIN, Config.downloadState);
		assertFalse(service.handler.hasCallbacks(service.packageJsonLoader));

		show("country.txt");
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		// A connected Wi-Fi network info is made active before the broadcast, so the service sees
		// a working connection when the broadcast reaches it.
		shadowOf(connectivity).setActiveNetworkInfo(wifi);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
				.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));
		// The pending country-code load runs on reconnect and clears its pending flag.
		await(() -> "us".equals(InAppService.countryCode));
		assertFalse(service.countryCodePending);
		assertTrue(AppUtils.getBoolean(app, "AddInstall_isStarted_PostData"));
		// Because downloadRequested was set, reconnecting also downloads the images and posts the
		// install event.
		await(() -> new File(Config.baseDirectory + "star5.png").isFile()
				&& server.posts.stream().anyMatch(post -> post.contains("TYPE_ADD_INSTALL")));
	}

	@Test
	public void installOfAClickedOfferIsReportedOnceWithinFifteenMinutes() throws Exception {
		startService(512345, 345);
		await(() -> InAppService.apps.size() == 2);
		// The first loaded app is the product whose install the broadcasts below report,
		// org.example.notes.
		Product notes = (Product) InAppService.apps.get(0);
		AppUtils.trackClick(notes, "Offer");
		// Moving the click back fifteen minutes puts it outside the window, so the install that
		// follows is not reported.
		InAppService.clickTime -= 15 * 60 * 1000;
		packageAdded("org.example.notes");
		assertEquals(0, conversions());

		AppUtils.trackClick(notes, "Offer");
		packageAdded("org.example.notes");
		packageAdded("org.example.notes");
		// The count is read only after both broadcasts, and with clickedPackage cleared
		// afterwards, so a second report of the same install would raise it.
		assertEquals(3, conversions());
		assertNull(InAppService.clickedPackage);
	}

	@Test
	public void memoryCheckRepeatsWhileInteractive() throws Exception {
		ActivityManager.MemoryInfo low = new ActivityManager.MemoryInfo();
		low.lowMemory = true;
		// Memory info flagged as low makes the periodic memory check drop cached data.
		shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(low);
		InAppService service = startService(512345, 345);
		FbFeedManager.getInstance().profiles.put("1", "picture");
		// Within three seconds the check has run and emptied the feed manager's profile cache.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(FbFeedManager.getInstance().profiles.isEmpty());

		long before = System.currentTimeMillis();
		// Resetting the idle timer stamps lastIdleCheckTime with the current time and leaves the
		// memory check scheduled.
		service.resetIdleTimer();
		shadowOf(getMainLooper()).idle();
		assertTrue(service.lastIdleCheckTime >= before && service.lastIdleCheckTime <= System.currentTimeMillis());
		assertTrue(service.handler.hasCallbacks(service.memoryCheckRunnable));

		// Once the screen is no longer interactive, the next run of the check does not post itself
		// again.
		shadowOf(app.getSystemService(PowerManager.class)).turnScreenOn(false);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertFalse(service.handler.hasCallbacks(service.memoryCheckRunnable));
	}

	@Test
	public void startRegistersForPush() {
		startService(512345, 345);
		// Starting the service sends a push registration request as a service start, which is
		// taken here as the next started service.
		Intent push = shadowOf(app).getNextStartedService();
		assertEquals("com.google.android.c2dm.intent.REGISTER", push.getAction());
		assertEquals("com.google.android.gsf", push.getPackage());
		assertNotNull(push.getParcelableExtra("app"));
	}

	@Test
	public void offerShowsOverTheScreenOrWaitsUntilTheWidgetIsFree() throws Exception {
		Config.showAds = true;
		InAppService service = startService(512345, 345);
		// The offer overlay is added to the window asynchronously once ads are enabled.
		await(() -> service.overlay != null);
		assertTrue(service.overlay.isAttachedToWindow());
		((ViewGroup) service.overlay).getChildAt(1).performClick();
		assertNull(service.overlay);

		// Opening the widget window means the show runnable only records pendingShow instead of
		// covering the open widget.
		service.getWindowToggler().toggle();
		service.handler.post(service.showAdsRunnable);
		shadowOf(getMainLooper()).idle();
		assertTrue(service.pendingShow);
		assertNull(service.overlay);
		// Closing the widget again shows the waiting offer right away and clears pendingShow.
		service.getWindowToggler().toggle();
		OfferViewHolder offer = (OfferViewHolder) ((ViewGroup) service.overlay).getChildAt(0);
		assertEquals("Weather", offer.titleView.getText().toString());
		assertFalse(service.pendingShow);
		// While an offer is already on screen, another tryShow(true) declines.
		assertFalse(service.tryShow(true));
	}

	/** Lets what an earlier test's service left running end, and clears the shared statics. */
	static void settle() throws InterruptedException {
		// Ten rounds of idling with 30 ms sleeps give background threads time to post their
		// results and the looper time to run them.
		for (int i = 0; i < 10; i++) {
			shadowOf(getMainLooper()).idle();
			Thread.sleep(30);
		}
		ShadowLog.clear();
		InAppService.apps = new ArrayList();
		// Cleared together with apps, so no earlier load time carries over into the next start.
		InAppService.appsLoadedTime = 0;
		InAppService.countryCode = null;
		InAppService.clickedPackage = null;
		Config.showAds = false;
	}

	private void hide(String... names) {
		for (String name : names) {
			// The added ".off" suffix hides the file from the server, and show() reverses the
			// rename.
			new File(data, name).renameTo(new File(data, name + ".off"));
		}
	}

	private void show(String... names) {
		for (String name : names) {
			new File(data, name + ".off").renameTo(new File(data, name));
		}
	}

	private static boolean logged(String message) {
		// Searches logs of every tag for an exact message match.
		return ShadowLog.getLogs().stream().anyMatch(log -> message.equals(log.msg));
	}

	private void packageAdded(String name) {
		// The package: URI has the form the system sends, and idling lets the receiver handle it
		// before the helper returns.
		app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", name, null)));
		shadowOf(getMainLooper()).idle();
	}

	private static long conversions() {
		// Counts only Tracker lines that contain this text and end with this exact suffix.
		return ShadowLog.getLogsForTag("Tracker").stream()
				.filter(log -> log.msg.contains("onverssion") && log.msg.endsWith("| 350")).count();
	}
}
