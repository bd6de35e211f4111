package com.calmenia.download;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.calmenia.support.Config;
import com.calmenia.support.DownloadState;
import com.calmenia.utils.Http;

import java.io.File;
import java.nio.file.Files;

/**
 * Fetches the SDK's images from the server's images/ folder into the shared folder, in five
 * tasks. Each task reports 7002 with its index in arg1 when done, or 7001 when it failed.
 */
public final class Downloader {
	static final String[][] TASK_IMAGES = { { "star5", "rectangle_bg" }, { "search_nobackground" },
			{ "status_image" }, { "rss_header" }, { "rss_icon" } };

	public static void start(Context context, final Handler handler) {
		Config.downloadState = DownloadState.IN_PROGRESS;
		new File(Config.baseDirectory).mkdirs();
		for (int i = 0; i < TASK_IMAGES.length; i++) {
			final int task = i;
			new Thread(() -> {
				try {
					for (String name : TASK_IMAGES[task]) {
						Files.write(new File(Config.baseDirectory + name + ".png").toPath(),
								Http.get(Config.serverUrl + "images/" + name + ".png"));
					}
					handler.obtainMessage(7002, task, 0).sendToTarget();
				} catch (Exception e) {
					Log.e(Downloader.class.toString(), "download task " + task + " failed: " + e);
					handler.obtainMessage(7001, task, 0).sendToTarget();
				}
			}).start();
		}
	}
}
