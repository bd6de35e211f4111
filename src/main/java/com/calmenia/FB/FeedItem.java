/*
 * Holds one notification's picture, title, link and update time.
 */
package com.calmenia.FB;

import android.widget.ImageView;

/** One Facebook notification. */
public final class FeedItem {
	public ImageView image;
	public String updatedTime, title, link;
}
