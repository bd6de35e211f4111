package com.facebook.android;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * A RequestListener whose failure callbacks only log; subclasses handle onComplete (not part of
 * the served facebook-android-api jar).
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {

	public void onFacebookError(FacebookError e, Object state) {
		Log.e("Facebook", e.getMessage());
	}

	public void onFileNotFoundException(FileNotFoundException e, Object state) {
		Log.e("Facebook", e.toString());
	}

	public void onIOException(IOException e, Object state) {
		Log.e("Facebook", e.toString());
	}

	public void onMalformedURLException(MalformedURLException e, Object state) {
		Log.e("Facebook", e.toString());
	}
}
