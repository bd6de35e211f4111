package com.facebook.android;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

/** Stands for BaseRequestListener, a helper of Facebook's samples the served jar lacks: its failure callbacks only log. */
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
