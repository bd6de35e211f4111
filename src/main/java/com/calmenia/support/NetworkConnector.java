/*
 * Tracks connectivity and drives Facebook session work across three threads. The constructor reads
 * the current network state, registers a ConnectivityReceiver for connectivity broadcasts, starts
 * a SessionUpdater thread that waits on sessionLock, and builds a ConnectorHandler on a new
 * HandlerThread looper. Once started, run restores the stored session, then either loads the
 * profile image or asks for a login, then blocks on connectLock until the receiver sets
 * reconnected. The flags connected, needsUpdate, networkLost and reconnected are shared with the
 * receiver and with SessionUpdater.
 */
package com.calmenia.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.facebook.android.SessionStore;
import com.calmenia.FB.FbFeedManager;
import com.calmenia.FB.FbLogin;
import com.calmenia.InAppService;

public final class NetworkConnector extends Thread {

	/**
	 * Set by each constructor call, so getInstance returns the latest connector, or null before
	 * any has been built.
	 */
	private static NetworkConnector instance;
	public boolean connected;
	public android.os.Handler handler;
	Runnable updateTask;
	boolean needsUpdate;
	boolean networkLost = false;
	boolean reconnected;

	Object connectLock = new Object();
	Object sessionLock = new Object();

	private boolean running = true;

	public BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(
			this);

	private Context context;

	public NetworkConnector(Context con) {
		this.context = con;
		instance = this;
		// Starts true so the first sessionLock wake performs the feed requests.
		this.needsUpdate = true;
		Log.v("Connector", "INIT....");
		ConnectivityManager connectivity = (ConnectivityManager) this.context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();

		// No active network counts as disconnected.
		if (activeNetwork != null)
			this.connected = activeNetwork.isConnected();
		else
			this.connected = false;

		this.context.registerReceiver(this.connectivityReceiver,
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		this.updateTask = new UpdateTask(this);

		FbFeedManager feed = FbFeedManager.getInstance();

		SessionUpdater session = new SessionUpdater(this, feed);
		Thread t1 = new Thread(session);
		t1.start();

		HandlerThread handlerThread = new HandlerThread(
				"WebSocketConnector.TaskHandler");
		handlerThread.start();
		this.handler = new ConnectorHandler(this, handlerThread.getLooper());

	}

	public static NetworkConnector getInstance() {
		return instance;
	}

	@Override
	public final void run() {
		while (this.running) {
			Log.v("Connector", "running..");
			FbFeedManager.getInstance().context.get();
			SharedPreferences preferences = InAppService.preferences;

			if (SessionStore.restore(FbFeedManager.facebook, this.context)) {
				String user_fb_mail = preferences.getString("USER_FB_MAIL", "");
				String user_bm_uri = preferences.getString("USER_BM_URI", "");
				Log.v("Connector", "FB session exists");
				// With a non-empty stored mail, the profile image is loaded from the stored URI
				// and a message (what 2, arg1 6) is sent to the handler; otherwise checkLogin
				// runs.
				if (!user_fb_mail.contentEquals("")) {
					Log.v("Mail", user_fb_mail);
					FbFeedManager
							.getInstance()
							.userInfo
							.setProfileImage(FbLogin.loadBitmap(user_bm_uri));

					Message msg = Message.obtain();
					msg.what = 2;
					msg.arg1 = 6;
					handler.sendMessage(msg);
				} else {
					FbFeedManager.getInstance().checkLogin();
				}
			}

			synchronized (connectLock) {
				try {
					// A reconnect that came during the pass is not lost. An interrupt is swallowed
					// and the loop runs another pass.
					while (!reconnected)
						connectLock.wait();
					reconnected = false;
				} catch (InterruptedException ex) {
				}
			}
		}

	}

}
