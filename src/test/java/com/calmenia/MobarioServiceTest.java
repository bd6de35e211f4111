/*
 * Tests MobarioService's entry points (init, handleActivity, applyConfig and the boot broadcast)
 * by seeding marker files in Config.baseDirectory and preferences, then checking which activity or
 * InAppService start is requested, which marker files are written and what the Tracker logs.
 * SdkTest's setup runs first, giving a fresh server, an empty shared folder and reset download and
 * start statics. resetStatics then clears more of MobarioService's private statics through
 * reflection. Tests that trigger the image download await DownloadState.Ended, so its results are
 * in place before they finish.
 */
package com.calmenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.calmenia.common.AppUtils;
import com.calmenia.common.PromptView;
import com.calmenia.support.Config;
import com.calmenia.support.DownloadState;
import com.calmenia.utils.FileUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class MobarioServiceTest extends SdkTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * packageMissing and handled are private statics, so they can only be reset through
	 * SdkTest.set.
	 */
	@Before
	public void resetStatics() throws Exception {
		set(MobarioService.class, "packageMissing", false);
		set(MobarioService.class, "handled", false);
		Config.overrideEnabled = false;
		HelpFlags.openedOutsideHelp = false;
		// The shared folder is recreated because the write helper below puts marker files straight
		// into it.
		new File(Config.baseDirectory).mkdirs();
	}

	private static void write(String name, String text) {
		FileUtils.writeFile(null, new File(Config.baseDirectory + name), text);
	}

	private static String read(String name) {
		return FileUtils.readTextFile(new File(Config.baseDirectory + name), null);
	}

	private void agree() {
		AppUtils.putBoolean(app, "is_user_agreed_eula", true);
	}

	private Intent startedService() {
		// Takes the next started service off the queue and fails unless it targets InAppService,
		// so each call checks exactly one start.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(InAppService.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static boolean tracked(String event) {
		// Uses a substring match, because tracked events carry the event text inside a longer log
		// line.
		return ShadowLog.getLogsForTag("Tracker").stream().anyMatch(log -> log.msg.contains(event));
	}

	private List<View> windowViews() {
		// Lists the views currently added to the application's window manager, which is how the
		// test sees which prompts are on screen.
		return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE)))
				.getViews();
	}

	@Test
	public void firstStartDownloadsImagesAndStartsTheServiceWhenTheUserAgrees() throws Exception {
		// With no agreement stored, the first start opens the agreement screen in tutorial mode
		// rather than starting the service.
		MobarioService.init(app, 512345, true);

		Intent tutorial = shadowOf(app).getNextStartedActivity();
		assertEquals(UpdateStatusActivity.class.getName(), tutorial.getComponent().getClassName());
		assertTrue(tutorial.getBooleanExtra("is_tutorial", false));
		assertEquals(345, tutorial.getIntExtra("sub_id", 0));

		// The image download still runs to the end, but no service is started until the user
		// agrees.
		await(() -> Config.downloadState == DownloadState.Ended);
		assertTrue(AppUtils.getBoolean(app, "mobario_images_downloaded"));
		assertTrue(new File(Config.baseDirectory + "star5.png").isFile());
		assertNull(shadowOf(app).getNextStartedService());

		Activity screen = UpdateStatusActivityTest.open(tutorial);
		UpdateStatusActivityTest.click(screen, "I agree");
		assertTrue(AppUtils.getBoolean(app, "is_user_agreed_eula"));
		assertTrue(screen.isFinishing());
		// Agreeing stores the flag, finishes the screen and starts InAppService for the same app
		// id.
		assertEquals(512345, startedService().getIntExtra("app_id", 0));
	}

	@Test
	public void offlineStartShowsTheMessageAndARecentRefusalNoAgreement() {
		// No active network, so init takes the offline path.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		// A refusal stamped just now is recent, which keeps init from opening the agreement screen
		// again.
		app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
				.putLong("eula_refused_timer", System.currentTimeMillis()).commit();
		MobarioService.init(app, 512345, true);

		assertEquals("No network availible, connect and mobario will restart",
				ShadowToast.getTextOfLatestToast());
		// The offline path leaves the download NOT_STARTED.
		assertEquals(DownloadState.NOT_STARTED, Config.downloadState);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	@org.robolectric.annotation.Config(qualifiers = "xlarge")
	public void anUnsupportedScreenStartsNothing() {
		MobarioService.init(app, 512345, true);
		assertEquals(DownloadState.NOT_STARTED, Config.downloadState);
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void handleActivityInstallsWithTheSubIdOfApplyConfig() throws Exception {
		// Called before init, applyConfig is what makes the stored sub id 5 rather than the 345
		// seen in the other tests.
		MobarioService.applyConfig();
		MobarioService.init(app, 512345, true);
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		// handleActivity takes over as the active SDK: it marks help as opened outside, writes the
		// package, app and sub id markers and starts the service.
		MobarioService.handleActivity(activity);

		assertTrue(HelpFlags.openedOutsideHelp);
		assertEquals(app.getPackageName(), read("mobarioPackage.txt"));
		assertEquals("512345", read("active_app.txt"));
		assertEquals("5", read("sub_id.txt"));
		Intent service = startedService();
		assertEquals(512345, service.getIntExtra("app_id", 0));
		assertEquals(5, service.getIntExtra("sub_id", 0));
		// device_id is passed as -1, matching the intent SdkTest.startService builds.
		assertEquals(-1, service.getIntExtra("device_id", 0));
		assertEquals(app.getPackageName(), service.getStringExtra("package_name"));
		assertEquals(app.getPackageName(), read("last_service.txt"));
		// the first run is reported once
		await(() -> server.posts.stream().anyMatch(p -> p.contains("TYPE_ADD_INSTALL")));
		// Only a first run is logged as a new install, and the run then clears the per-package
		// first-run preference.
		assertTrue(tracked("New install of AppId = 512345"));
		assertFalse(app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE)
				.getBoolean(app.getPackageName() + "_firstRunKey", true));
		await(() -> Config.downloadState == DownloadState.Ended);
	}

	@Test
	public void aPackageNoLongerInstalledIsTakenOver() throws Exception {
		// Both markers name a package that is not installed, so this app takes the marker files
		// over.
		write("mobarioPackage.txt", "com.example.gone");
		write("last_service.txt", "com.example.gone");
		agree();
		MobarioService.init(app, 512345, true);

		assertEquals(app.getPackageName(), read("mobarioPackage.txt"));
		assertEquals("512345", read("active_app.txt"));
		assertEquals("345", read("sub_id.txt"));
		assertEquals(512345, startedService().getIntExtra("app_id", 0));
		assertEquals(app.getPackageName(), read("last_service.txt"));
		// The takeover is posted with label 01 and tracked as a secondary install.
		await(() -> server.posts.stream().anyMatch(p -> p.contains("\"label\":\"01\"")));
		assertTrue(tracked("Secondary install OtherAppUninstl of AppId = 512345"));
		await(() -> Config.downloadState == DownloadState.Ended);
	}

	@Test
	public void theWidgetPromptWaitsForItsTimerAndStartsTheServiceOnYes() throws Exception {
		// This package already owns the marker files, and mobarioInfo.txt is present, so init
		// starts no service.
		write("mobarioPackage.txt", app.getPackageName());
		write("active_app.txt", "512345");
		write("mobarioInfo.txt", "1");
		agree();
		MobarioService.init(app, 512345, true);
		assertNull(shadowOf(app).getNextStartedService());

		// With mobarioInfo.txt gone and a timer file written, init shows the widget prompt
		// instead.
		new File(Config.baseDirectory + "mobarioInfo.txt").delete();
		write("mobarioTimer.txt", "1");
		MobarioService.init(app, 512345, true);
		PromptView first = MobarioService.promptView;
		// the host's activity created again shows a second prompt
		MobarioService.init(app, 512345, true);
		PromptView prompt = MobarioService.promptView;
		// Each call shows its own prompt, so both stay on the window together.
		assertTrue(windowViews().containsAll(Arrays.asList(first, prompt)));
		assertEquals("Do you want to start the On-Top-Widget ?", first.messageText.getText().toString());
		// No removes only that prompt, keeps the timer file and starts nothing.
		first.noButton.performClick();
		assertFalse(windowViews().contains(first));
		assertTrue(windowViews().contains(prompt));
		assertTrue(new File(Config.baseDirectory + "mobarioTimer.txt").exists());
		assertNull(shadowOf(app).getNextStartedService());

		// Yes removes its prompt, deletes the timer file and starts the service.
		prompt.yesButton.performClick();
		assertFalse(windowViews().contains(prompt));
		assertFalse(new File(Config.baseDirectory + "mobarioTimer.txt").exists());
		assertEquals(512345, startedService().getIntExtra("app_id", 0));
	}

	@Test
	public void aFailedDownloadIsRetriedAndTheServiceStartsForAUserWhoAgreed() throws Exception {
		// The icon's bytes are kept before the file is deleted, so the first download attempt
		// fails.
		File icon = new File(data, "images/rss_icon.png");
		byte[] bytes = Files.readAllBytes(icon.toPath());
		icon.delete();
		agree();
		MobarioService.init(app, 512345, true);
		assertNull(shadowOf(app).getNextStartedActivity());

		// The retry is announced with a toast, and only after it appears is the icon written back
		// so the second attempt can succeed.
		await(() -> "An error has occured. Downloading again.".equals(ShadowToast.getTextOfLatestToast()));
		Files.write(icon.toPath(), bytes);
		await(() -> Config.downloadState == DownloadState.Ended);
		assertTrue(new File(Config.baseDirectory + "rss_icon.png").isFile());
		// The user had already agreed, so the finished download starts the service without the
		// agreement screen.
		startedService();
	}

	@Test
	public void aRunningServiceGetsTheDownloadedImages() throws Exception {
		// Runs with a service already started, so the download has a running service to update.
		InAppService service = startService(512345, 345);
		Object before = service.imageCache.statusImage;
		agree();
		MobarioService.init(app, 512345, true);
		await(() -> Config.downloadState == DownloadState.Ended);
		// The finished download gives the running service a new status image object in place of
		// the one it started with.
		assertNotSame(before, service.imageCache.statusImage);
	}

	@Test
	public void bootRestartsTheSdkOfThePackageInThePackageFile() throws Exception {
		// The package file names another package, so the boot broadcast starts nothing here.
		write("mobarioPackage.txt", "com.example.other");
		write("active_app.txt", "512345");
		agree();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());

		// With this app named in the package file, boot starts the service and stores the app id
		// in this package's preferences.
		write("mobarioPackage.txt", app.getPackageName());
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(512345, startedService().getIntExtra("app_id", 0));
		assertEquals(512345, app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE)
				.getInt(app.getPackageName() + "_appid_key", 0));
	}
}
