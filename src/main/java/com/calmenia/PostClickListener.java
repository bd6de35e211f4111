/*
 * On a click, likes the Facebook post whose id it was given and then restarts the service's idle
 * timer.
 */
package com.calmenia;

import android.view.View;

import com.calmenia.FB.FbFeedManager;

/** Likes the Facebook post the news feed shows. */
final class PostClickListener implements View.OnClickListener {
	private final InAppService service;
	private final String postId;

	PostClickListener(InAppService service, String postId) {
		this.service = service;
		this.postId = postId;
	}

	@Override
	public void onClick(View view) {
		// A null id also leaves the idle timer untouched.
		if (postId == null) {
			return;
		}
		FbFeedManager.likePost(postId);
		service.resetIdleTimer();
	}
}
