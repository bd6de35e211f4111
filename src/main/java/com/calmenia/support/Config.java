package com.calmenia.support;

import android.content.Context;
import android.os.Environment;

/**
 * SDK-wide settings. baseDirectory is the folder on shared storage where the host apps of one
 * device keep their common files and the downloaded images.
 */
public final class Config {
	public static String baseDirectory = Environment.getExternalStorageDirectory()
			.getAbsolutePath() + "/calmenia/";
	/** The SDK server's base URL, ending with "/"; the system property calmenia.server sets it. */
	public static String serverUrl = System.getProperty("calmenia.server", "http://localhost:8080/");

	/** The Facebook app id the widget signs in with; the system property calmenia.facebook sets it. */
	public static String facebookAppId = System.getProperty("calmenia.facebook", "calmenia");

	public static boolean overrideEnabled;
	public static int overridePriority;
	public static int overrideLimit;
	public static int overrideCount;
	public static int overrideStep;

	public static boolean downloadRequested;
	public static String trackingId = "UA-calmenia-1";
	public static DownloadState downloadState = DownloadState.NOT_STARTED;
	public static boolean showAds;
	public static boolean autoShow;
	public static boolean waitingForImages = true;
	public static String appName;

	public static void init(Context context) {
		appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
