/*
 * Logs the reply body of a status post made by FbFeedManager.postStatus and does nothing else.
 */
package com.calmenia.FB;

import android.util.Log;

import com.facebook.android.BaseRequestListener;

public final class StatusListener extends BaseRequestListener {

	@Override
	public final void onComplete(String response, Object state) {
		Log.v("status_update ", response);

	}
	
}
