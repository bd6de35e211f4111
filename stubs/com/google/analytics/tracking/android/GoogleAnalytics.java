package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * Stand-in for Google Analytics v2, which no registry serves: it hands out Trackers that log
 * each event instead of sending it.
 */
public final class GoogleAnalytics {
	private static GoogleAnalytics instance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	public Tracker getTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
