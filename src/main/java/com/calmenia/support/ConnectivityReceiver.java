package com.calmenia.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.calmenia.FB.FbFeedManager;
import com.calmenia.InAppService;

/**
 * Turns connectivity broadcasts into wake-ups for the connector's two waiting threads, using the
 * flags shared with it.
 */
final class ConnectivityReceiver extends BroadcastReceiver {
	private NetworkConnector connector;

	ConnectivityReceiver(NetworkConnector connector) {
		this.connector = connector;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		Log.v("Receiver", "Connecting changed");
		if (intent.getExtras() != null) {

			NetworkInfo networkInfo = (NetworkInfo) intent.getExtras().get(
					ConnectivityManager.EXTRA_NETWORK_INFO);
			if ((networkInfo != null)
					&& (networkInfo.getState() == NetworkInfo.State.CONNECTED)) {
				// connectLock is notified when the network comes back after it was lost.
				if (this.connector.networkLost) {
					Log.v("Connector",
							"Network " + networkInfo.getTypeName()
									+ " connected");
					synchronized (this.connector.connectLock) {
						this.connector.reconnected = true;
						this.connector.connectLock.notify();
					}

				}

				// Runs only on a disconnected-to-connected transition. needsUpdate is set before
				// sessionLock is notified so that SessionUpdater sees it when it wakes, and only
				// where the connector was not woken above, whose pass loads the pages. Events 9
				// then 8 are sent in that order.
				if (!this.connector.connected) {
					this.connector.needsUpdate = !this.connector.networkLost;
					this.connector.networkLost = false;
					this.connector.connected = true;
					synchronized (this.connector.sessionLock) {
						this.connector.sessionLock.notify();
					}
					((InAppService) FbFeedManager.getInstance().context.get())
							.refreshView(9, 0);
					((InAppService) FbFeedManager.getInstance().context.get())
							.refreshView(8, 0);

				}

			}

			// A no-connectivity broadcast clears the flags, so the next CONNECTED broadcast takes
			// the transition branch again.
			if (intent.getExtras().getBoolean(
					ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
				Log.v("Connector", "There's no network connectivity");
				this.connector.needsUpdate = false;
				this.connector.networkLost = true;
				this.connector.connected = false;
				((InAppService) FbFeedManager.getInstance().context.get()).refreshView(12, 0);

			}

		}

	}
}
