/*
 * Logs the reply body of a like sent by FbFeedManager.likePost and does nothing else.
 */
package com.calmenia.FB;

import android.util.Log;

import com.facebook.android.BaseRequestListener;

public final class LikeListener extends BaseRequestListener {

	@Override
	public final void onComplete(String response, Object state) {
		Log.v("Like result ", response);
	}
}
