package com.calmenia.support;

import com.calmenia.FB.FbFeedManager;

/** Reloads the Facebook pages and runs again every 5 minutes while the session is valid. */
final class UpdateTask implements Runnable {
	private final NetworkConnector connector;

	UpdateTask(NetworkConnector connector) {
		this.connector = connector;
	}

	@Override
	public void run() {
		if (!FbFeedManager.facebook.isSessionValid()) {
			return;
		}
		FbFeedManager feed = FbFeedManager.getInstance();
		feed.requestNewsFeed();
		feed.requestNotifications();
		feed.requestThreads();
		connector.handler.removeCallbacks(this);
		connector.handler.postDelayed(this, 300000L);
	}
}
