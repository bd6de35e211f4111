package com.calmenia.support;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.calmenia.FB.FbFeedManager;

/**
 * Runs on the connector's HandlerThread. what=1: a login succeeded; what=2 with arg1 6 (a saved
 * session with a mail) or 7 (user info saved): the user is known. Each loads the Facebook pages.
 */
final class ConnectorHandler extends Handler {
	private final NetworkConnector connector;

	ConnectorHandler(NetworkConnector connector, Looper looper) {
		super(looper);
		this.connector = connector;
	}

	@Override
	public void handleMessage(Message msg) {
		if (msg.what == 1) {
			FbFeedManager.getInstance().checkLogin();
		} else if (msg.what != 2 || (msg.arg1 != 6 && msg.arg1 != 7)) {
			return;
		}
		Log.v("Connector", "session ready " + msg.what + "/" + msg.arg1);
		removeCallbacks(connector.updateTask);
		post(connector.updateTask);
	}
}
