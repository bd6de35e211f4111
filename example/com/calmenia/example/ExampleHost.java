package com.calmenia.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.calmenia.InAppService;
import com.calmenia.common.AppUtils;
import com.calmenia.support.Config;
import com.calmenia.support.DownloadState;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/**
 * Runs HostActivity under Robolectric, which is Android here, with the SDK's server setting
 * pointed at the stand-in server on stubs/server/data. It does Android's part only: it creates
 * the activities and services the SDK asks Android to start and runs the main looper until the
 * image download ends; then it prints what happened. Where the agreement shows, it presses
 * "I agree" as the person would. Run it with
 * mvn -B -q test -Dtest=ExampleHost -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
	private final Application android = RuntimeEnvironment.getApplication();

	@Test
	public void run() throws Exception {
		StandInServer server = new StandInServer(new File("stubs/server/data"), 0);
		Config.serverUrl = server.url();
		System.out.println("The SDK's server: the stand-in at " + server.url());

		System.out.println("The host's activity starts (appId " + HostActivity.APP_ID + ")");
		Robolectric.buildActivity(HostActivity.class).setup();
		startWhatTheSdkAsked();
		for (int i = 0; i < 1500 && Config.downloadState != DownloadState.Ended; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		startWhatTheSdkAsked();

		System.out.println("Download: " + Config.downloadState + ", mobario_images_downloaded = "
				+ AppUtils.getBoolean(android, "mobario_images_downloaded"));
		System.out.println("InAppService running: " + (InAppService.current != null)
				+ ", its widget in the window manager: " + (InAppService.current != null
						&& InAppService.current.floatingView.getParent() != null));
		server.http.stop(0);
	}

	/** Android's part: creates what the SDK asked to start, if it is part of this app. */
	@SuppressWarnings("unchecked")
	private void startWhatTheSdkAsked() throws Exception {
		for (Intent intent; (intent = shadowOf(android).getNextStartedActivity()) != null;) {
			System.out.println("Asked to start the activity " + intent + " " + intent.getExtras());
			Activity activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(
					intent.getComponent().getClassName()), intent).setup().get();
			ArrayList<View> agree = new ArrayList<>();
			activity.getWindow().getDecorView().findViewsWithText(agree, "I agree",
					View.FIND_VIEWS_WITH_TEXT);
			if (!agree.isEmpty()) {
				System.out.println("The agreement shows: pressed \"I agree\"");
				agree.get(0).performClick();
			}
		}
		for (Intent intent; (intent = shadowOf(android).getNextStartedService()) != null;) {
			System.out.println("Asked to start the service " + intent + " " + intent.getExtras());
			if (intent.getComponent() != null) {
				Robolectric.buildService((Class<? extends Service>) Class.forName(
						intent.getComponent().getClassName()), intent).create().startCommand(0, 1);
			} else {
				System.out.println("  (for " + intent.getPackage() + ", not in this app)");
			}
		}
	}
}
