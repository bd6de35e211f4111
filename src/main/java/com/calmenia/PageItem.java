package com.calmenia;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;

/**
 * One item view of a widget page and what its listeners read: the date (Twitter) or time in
 * seconds (Facebook) of its time label, the counts and post id of a Facebook post, and its link.
 */
public final class PageItem extends LinearLayout {
	public final ImageView imageView;
	public final TextView textView, timeView;
	public Date date;
	public String time, likeCount = "0", commentCount = "0", postId, link;

	PageItem(Context context, String text) {
		super(context);
		setOrientation(VERTICAL);
		imageView = new ImageView(context);
		textView = new TextView(context);
		timeView = new TextView(context);
		textView.setText(text);
		textView.setTextColor(0xFF212121);
		addView(imageView);
		addView(textView);
		addView(timeView);
	}
}
