/*
 * Turns touches on the snippet pages into vertical flips only. Down records the start point on the
 * shared service and may post the long-press runnable. Up cancels the long press and flips the
 * vertical flipper up or down past 15 pixels, while horizontal movement never flips anything here.
 */
package com.calmenia;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public final class SnippetTouchListener implements View.OnTouchListener {

	private InAppService service;
	private boolean touchConsumed;

	public SnippetTouchListener(final Context context) {
		this.service = (InAppService) context;
	}

	@Override
	public final boolean onTouch(final View v, final MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			// LONG PRESS TIMER
			if (service.longPressEnabled)
				service.handler.post(service.longPressRunnable);

			// Not consumed by default; only a move event sets it true.
			touchConsumed = false;
			service.touchStartY = event.getY();
			service.touchStartX = event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			touchConsumed = true;
			break;
		case MotionEvent.ACTION_UP:
			// RELEASE LONG PRESS
			service.releaseLongPress(true);

			// VERTICAL
			boolean swipe_Y = false;
			// Unlike the other listeners, this test ignores X, so any vertical travel over 15
			// pixels counts. For example, dx=100, dy=20 still flips down.
			if (Math.abs(event.getY() - service.touchStartY) > 15){
				swipe_Y = true;
			}

			// TO BOTTOM- LOAD FULL NEWS FEED WITH SWIPE
			if ((swipe_Y) & (((event.getY() - service.touchStartY) > 15.0F)) ) {
				Log.v("SNIPPETS", "WE DO THE FLING TO BOTTOM - TO POST WALL");
				service.verticalFlipper.setInAnimation(service.animations.inFromTop());
				service.verticalFlipper.setOutAnimation(service.animations.outToBottom());
				service.verticalFlipper.showPrevious();
			}

			// TO TOP, LOAD THE NEWS FEEDS
			if ((swipe_Y) & (((service.touchStartY-event.getY()) > 15.0F)) ) {
				Log.v("POST WALL", "WE DO THE FLING TO TOP - NEWS FEEDS");
				service.verticalFlipper.setInAnimation(service.animations.inFromBottom());
				service.verticalFlipper.setOutAnimation(service.animations.outToTop());
				service.verticalFlipper.showNext();
			}

			// NO TOUCH FLING - LINK
			if (((!swipe_Y) && (Math.abs(event.getX() - service.touchStartX) < 15.0F))
					|| ((swipe_Y) && (Math.abs(event.getY() - service.touchStartY) < 15.0F))) {

				touchConsumed = false;
			}

			if (swipe_Y) {
				service.onVerticalSwipe();
			}

			break;
		}
		// Runs for every action, so unhandled ones such as cancel return the flag left by the last
		// handled event.
		Log.v("FEEDS", "CURENT VIEW IS:"+ (service.newsFeedFlipper.getDisplayedChild()));
		return touchConsumed;
	}
}
