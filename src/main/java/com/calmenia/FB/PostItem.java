package com.calmenia.FB;

import android.widget.ImageView;

/** One post of the Facebook news feed. */
public final class PostItem {
	public String link, message, likeCount, commentCount, authorName, postId, createdTime;
	public ImageView authorImage;
	public int type;
}
