/*
 * Runs the Facebook sign-in as an activity. onCreate registers an FbLoginListener with
 * SessionEvents and then opens the authorize dialog on FbFeedManager.facebook, so that object must
 * already exist; InAppService.onStartCommand creates it. The sign-in result comes back through
 * onActivityResult and reaches dialogListener. dialogListener saves the session on success and
 * reports every outcome to SessionEvents. onDestroy removes the listener that onCreate added.
 */
package com.calmenia.FB;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.calmenia.utils.Http;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;

import java.util.Vector;

/**
 * Signs the user in with Facebook. Facebook's answer is saved (SessionStore) and told to
 * SessionEvents, whose listener here is FbLoginListener.
 */
public class FbLogin extends Activity {
	/**
	 * The permissions requested in the sign-in dialog, passed to authorize exactly as listed.
	 */
	static final String[] PERMISSIONS = { "read_stream", "read_mailbox", "manage_notifications",
			"publish_stream", "email", "user_birthday", "user_relationships" };
	public static final Vector cachedThreads = new Vector();
	public static final Vector cachedMessages = new Vector();
	public static final Vector cachedContacts = new Vector();

	final LoginState loginState = new LoginState();
	private FbLoginListener authListener;

	/** What FbLoginListener refreshes after a sign-in; the widget shows the state. */
	final class LoginState {
		void refresh() {
		}
	}

	/** Facebook's answer to the sign-in. */
	final Facebook.DialogListener dialogListener = new Facebook.DialogListener() {
		@Override
		public void onComplete(Bundle values) {
			// The session is saved before success is announced, so it is already stored when
			// SessionEvents notifies its listeners.
			SessionStore.save(FbFeedManager.facebook, FbLogin.this);
			SessionEvents.onLoginSuccess();
		}

		@Override
		public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		@Override
		public void onError(DialogError error) {
			SessionEvents.onLoginError(error.getMessage());
		}

		@Override
		public void onCancel() {
			// Cancel, dialog errors and Facebook errors all end in onLoginError, so listeners
			// handle every failed sign-in on one path.
			SessionEvents.onLoginError("Action Canceled");
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The listener is added before authorize, so it is already in place when the dialog's
		// answer produces SessionEvents calls.
		authListener = new FbLoginListener(this);
		SessionEvents.addAuthListener(authListener);
		FbFeedManager.facebook.authorize(this, PERMISSIONS, dialogListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The sign-in activity's result is handed back to the same Facebook object that authorize
		// ran on.
		FbFeedManager.facebook.authorizeCallback(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// This removal pairs with the add in onCreate, so a destroyed activity receives no further
		// login events.
		SessionEvents.removeAuthListener(authListener);
		super.onDestroy();
	}

	/** The picture at url, or null when it cannot be loaded. */
	public static Bitmap loadBitmap(String url) {
		try {
			// Any exception from the download or from reading its bytes is logged and returns
			// null. Data that BitmapFactory cannot decode also gives null.
			byte[] data = Http.get(url);
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			Log.e(FbLogin.class.toString(), "picture not loaded: " + url + " " + e);
			return null;
		}
	}
}
