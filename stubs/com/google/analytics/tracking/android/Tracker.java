package com.google.analytics.tracking.android;

import android.util.Log;

/** Stand-in for Google Analytics v2's Tracker: logs each event under the tag "Tracker". */
public final class Tracker {
	private final String trackingId;
	private String appId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.i("Tracker", trackingId + "/" + appId + " " + category + " | " + action + " | "
				+ label + " | " + value);
	}
}
