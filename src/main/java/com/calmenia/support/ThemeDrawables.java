package com.calmenia.support;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/** Plain shapes for the prompt: a dark rounded popup and a button that darkens when pressed. */
public final class ThemeDrawables {
	private final float density;
	public Drawable popupBackground;
	public Drawable buttonBackground;

	public ThemeDrawables(Context context) {
		this.density = context.getResources().getDisplayMetrics().density;
	}

	public void build() {
		popupBackground = rounded(0xEE263238);
		StateListDrawable button = new StateListDrawable();
		button.addState(new int[] { android.R.attr.state_pressed }, rounded(0xFF0D47A1));
		button.addState(new int[0], rounded(0xFF1E88E5));
		buttonBackground = button;
	}

	private GradientDrawable rounded(int color) {
		GradientDrawable shape = new GradientDrawable();
		shape.setColor(color);
		shape.setCornerRadius(8 * density);
		return shape;
	}
}
