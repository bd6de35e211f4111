package com.calmenia.common;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calmenia.support.ScreenGrid;

/** The SDK's question over the screen: a message, two optional views and No/Yes buttons. */
public final class PromptView extends LinearLayout {
	public final TextView messageText;
	public final View firstOptionalView, secondOptionalView;
	public final Button noButton, yesButton;

	public PromptView(Context context, ScreenGrid grid) {
		super(context);
		setOrientation(VERTICAL);
		int padding = grid.getPaddingPx();
		setPadding(padding, padding, padding, padding);
		messageText = new TextView(context);
		messageText.setTextColor(0xFFFFFFFF);
		firstOptionalView = new View(context);
		secondOptionalView = new View(context);
		noButton = new Button(context);
		noButton.setTextColor(0xFFFFFFFF);
		yesButton = new Button(context);
		yesButton.setTextColor(0xFFFFFFFF);
		LinearLayout buttons = new LinearLayout(context);
		buttons.addView(noButton);
		buttons.addView(yesButton);
		addView(messageText);
		addView(firstOptionalView);
		addView(secondOptionalView);
		addView(buttons);
	}
}
