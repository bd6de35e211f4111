/*
 * Builds the 300 ms slides that the widget's flippers use as in and out animations. Each in-slide
 * has a matching out-slide, so an item leaving toward one side meets one arriving from the other.
 */
package com.calmenia;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/** The slides the widget's flippers use. */
public final class Animations {

	/**
	 * Offsets are fractions of the parent's size on each axis. For example, -1 on y starts the
	 * view one full parent height above its place.
	 */
	private static Animation slide(float fromX, float toX, float fromY, float toY) {
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, fromX,
				Animation.RELATIVE_TO_PARENT, toX, Animation.RELATIVE_TO_PARENT, fromY,
				Animation.RELATIVE_TO_PARENT, toY);
		animation.setDuration(300);
		return animation;
	}

	public Animation inFromTop() {
		return slide(0, 0, -1, 0);
	}

	public Animation outToBottom() {
		return slide(0, 0, 0, 1);
	}

	public Animation inFromBottom() {
		return slide(0, 0, 1, 0);
	}

	public Animation outToTop() {
		return slide(0, 0, 0, -1);
	}

	public Animation inFromRight() {
		return slide(1, 0, 0, 0);
	}

	public Animation outToLeft() {
		return slide(0, -1, 0, 0);
	}

	public Animation inFromLeft() {
		return slide(-1, 0, 0, 0);
	}

	public Animation outToRight() {
		return slide(0, 1, 0, 0);
	}
}
