package com.calmenia.messages;

import android.widget.ImageView;

/** One Facebook message thread as the messages page shows it. */
public final class AppUtils {
	public final String userName, date, snippet, threadId;
	public final ImageView picture;

	public AppUtils(String userName, String date, String snippet, ImageView picture, String threadId) {
		this.userName = userName;
		this.date = date;
		this.snippet = snippet;
		this.picture = picture;
		this.threadId = threadId;
	}
}
