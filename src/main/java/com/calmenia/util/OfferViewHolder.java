package com.calmenia.util;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/** One offer's row: its icon, then its title, text and rating. */
public final class OfferViewHolder extends LinearLayout {
	public final ImageView iconView, ratingImage;
	public final TextView titleView, textView;
	public final LinearLayout contentLayout;

	public OfferViewHolder(Context context) {
		super(context);
		iconView = new ImageView(context);
		contentLayout = new LinearLayout(context);
		contentLayout.setOrientation(VERTICAL);
		titleView = new TextView(context);
		textView = new TextView(context);
		ratingImage = new ImageView(context);
		contentLayout.addView(titleView);
		contentLayout.addView(textView);
		contentLayout.addView(ratingImage);
		addView(iconView, new LayoutParams(96, 96));
		addView(contentLayout);
	}
}
