/*
 * Sets each test up with its own copy of stubs/server/data served over HTTP, points
 * Config.serverUrl at it, empties the shared folder and resets the download state and
 * MobarioService's start flags. Subclass @Before methods run after this one, so they can change
 * the copied data. startService builds InAppService the way MobarioService does, and await polls
 * the main looper for asynchronous results. stopServer waits for any Downloader thread to end
 * before stopping the server.
 */
package com.calmenia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.calmenia.download.Downloader;
import com.calmenia.support.Config;
import com.calmenia.support.DownloadState;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import server.StandInServer;

/**
 * Base of the SDK's tests: a copy of the stand-in server's data served on 127.0.0.1, the SDK's
 * setting pointed at it, and the SDK's process-wide state of an earlier test cleared.
 */
public abstract class SdkTest {
	protected StandInServer server;
	protected File data;

	@Before
	public void startServer() throws Exception {
		// A fresh directory per test keeps the renames and rewrites one test makes from reaching
		// the next.
		data = Files.createTempDirectory("server").toFile();
		Path from = new File("stubs/server/data").toPath();
		try (Stream<Path> files = Files.walk(from)) {
			// Files.walk yields each directory before its contents, so target directories exist
			// before their files are copied, and REPLACE_EXISTING lets the root copy over the temp
			// directory that already exists.
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, data.toPath().resolve(from.relativize(file).toString()),
						StandardCopyOption.REPLACE_EXISTING);
			}
		}
		server = new StandInServer(data, 0);
		Config.serverUrl = server.url();
		clearSharedFolder();
		Config.downloadState = DownloadState.NOT_STARTED;
		Config.downloadRequested = false;
		set(MobarioService.class, "serviceStarting", false);
		set(MobarioService.class, "toggle", false);
		// No service instance from an earlier test is left visible to this one.
		InAppService.current = null;
	}

	/** Starts InAppService with the intent MobarioService.startInAppService makes. */
	protected static InAppService startService(int appId, int subId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InAppService.class);
		intent.putExtra("app_id", appId);
		intent.putExtra("device_id", -1);
		intent.putExtra("sub_id", subId);
		intent.putExtra("package_name", RuntimeEnvironment.getApplication().getPackageName());
		// The intent goes through onCreate and then onStartCommand, with flags 0 and start id 1.
		InAppService service = Robolectric.buildService(InAppService.class, intent).create()
				.startCommand(0, 1).get();
		// Idling runs the work the start posted to the main looper before the service is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	@After
	public void stopServer() throws Exception {
		// a download left running would fail into the next test
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> Arrays
				.stream(thread.getStackTrace()).anyMatch(frame -> frame.getClassName().equals(Downloader.class.getName()))));
		server.http.stop(0);
	}

	protected static void clearSharedFolder() {
		File[] files = new File(Config.baseDirectory).listFiles();
		// listFiles returns null when the folder does not exist, in which case nothing is deleted.
		for (int i = 0; files != null && i < files.length; i++) {
			files[i].delete();
		}
	}

	/**
	 * Sets a static field by name, even a private one, which is why the receiver passed to set is
	 * null.
	 */
	protected static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Runs the main looper until the condition holds, for at most 10 seconds. */
	protected static void await(BooleanSupplier condition) throws InterruptedException {
		// 500 rounds with 20 ms sleeps give the roughly 10 s limit, and the looper is idled before
		// each check so posted work has run.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		throw new AssertionError("condition not met within 10 s");
	}
}
