package com.calmenia;

import android.content.Context;
import android.widget.TextView;

/** A row of dots that marks which item of a flipper is shown. */
public final class PageIndicator extends TextView {
	private int color = 0xFF61D2E2;

	PageIndicator(Context context) {
		super(context);
	}

	/** The dot after index, called before the flipper shows its next child. */
	public void next(int index, int count) {
		show((index + 1) % Math.max(1, count), count);
	}

	public void previous(int index, int count) {
		show((index - 1 + count) % Math.max(1, count), count);
	}

	public void init(int color, int index, int count) {
		this.color = color;
		show(index, count);
	}

	private void show(int index, int count) {
		StringBuilder dots = new StringBuilder();
		for (int i = 0; i < count; i++) {
			dots.append(i == index ? "\u25CF" : "\u25CB");
		}
		setTextColor(color);
		setText(dots);
	}
}
