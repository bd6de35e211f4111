package com.calmenia.tasks;

import android.util.Log;

import com.calmenia.utils.Http;

/** Fetches a tracking pixel in the background; a failure is only logged. */
public final class PixelSendTask {

	public static void send(final String url) {
		new Thread(() -> {
			try {
				Http.get(url);
			} catch (Exception e) {
				Log.e(PixelSendTask.class.toString(), "pixel not sent: " + e);
			}
		}).start();
	}
}
