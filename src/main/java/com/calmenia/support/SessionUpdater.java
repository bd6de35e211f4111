/*
 * Loops forever, waking each time sessionLock is notified. If the Facebook session is valid and
 * needsUpdate is set, it requests the news feed, notifications and threads. It then clears
 * needsUpdate and posts updateTask to the connector's handler to run 300000 ms (five minutes)
 * later.
 */
package com.calmenia.support;

import android.util.Log;

import com.calmenia.FB.FbFeedManager;

final class SessionUpdater implements Runnable {
	private NetworkConnector connector;
	private final FbFeedManager feedManager;

	SessionUpdater(NetworkConnector connector, FbFeedManager feedManager) {
		this.connector = connector;
		this.feedManager = feedManager;
	}

	@Override
	public final void run() {
		Log.v("Start", "Update thread");
		while (true) {
			synchronized (this.connector.sessionLock) {
				try {
					// An interrupt is swallowed and counts as a wake.
					this.connector.sessionLock.wait();
				} catch (InterruptedException ex) {
				}
			}
			if (FbFeedManager.facebook.isSessionValid()) {
				if (this.connector.needsUpdate) {
					Log.v("Update", "peformed");
					this.feedManager.requestNewsFeed();
					this.feedManager.requestNotifications();
					this.feedManager.requestThreads();
					this.connector.needsUpdate = false;
					this.connector.handler.postDelayed(
							this.connector.updateTask, 300000L);
				}

			} else
				Log.v("Connector", "Session is invalid");
		}
	}
}
