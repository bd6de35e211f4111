/*
 * Turns touches on the messages pages into page flips. Down records the start point on the shared
 * service and may post its long-press runnable. Up cancels the long press, picks vertical or
 * horizontal by the larger displacement, and flips the vertical flipper or the messages flipper
 * once travel passes 25 pixels. Horizontal flips also update the page indicator and are reported
 * through trackSwipe.
 */
package com.calmenia;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.calmenia.tasks.EventLogger;

public final class FacebookMessagesTouchListener implements View.OnTouchListener {
	private InAppService service;
	/**
	 * Returned from onTouch. Down and move set it true, and up clears it only when travel along
	 * the chosen axis is under 25 pixels.
	 */
	private boolean touchConsumed;

	public FacebookMessagesTouchListener(Context context) {
		this.service = (InAppService) context;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			// LONG PRESS TIMER
			if (service.longPressEnabled)
				service.handler.post(service.longPressRunnable);

			touchConsumed = true;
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
			// A tie counts as horizontal. For example, dx=30, dy=-30 flips the messages flipper to
			// the previous child and never the vertical one.
			if (Math.abs(event.getY() - service.touchStartY) > Math.abs(event.getX() - service.touchStartX)) {
				swipe_Y = true;
			}

			// TO BOTTOM- LOAD FULL NEWS FEED WITH SWIPE
			if ((swipe_Y) & (((event.getY() - service.touchStartY) > 25.0F))) {
				Log.v("SNIPPETS", "WE DO THE FLING TO BOTTOM - TO POST WALL");
				service.verticalFlipper.setInAnimation(service.animations.inFromTop());
				service.verticalFlipper.setOutAnimation(service.animations.outToBottom());
				service.verticalFlipper.showPrevious();
			}

			// TO TOP, LOAD THE NOTIFICATIONS
			if ((swipe_Y) & (((service.touchStartY - event.getY()) > 25.0F))) {
				Log.v("POST WALL", "WE DO THE FLING TO TOP - NOTIFICATION");
				service.verticalFlipper.setInAnimation(service.animations.inFromBottom());
				service.verticalFlipper.setOutAnimation(service.animations.outToTop());
				service.verticalFlipper.showNext();
			}

			// SWIPE LEFT AND RIGHT - MESSAGES FACEBOOK
			if (!swipe_Y & ((service.touchStartX - event.getX()) > 25.0F)) {
				// Index and count are read before showNext, so the indicator gets the position
				// being left, for example child 1 of 4.
				Log.v("FB FLIPPER", "SWIPE TO THE LEFT");
				service.pageIndicator.next(service.messagesFlipper.getDisplayedChild(),
						service.messagesFlipper.getChildCount());
				service.messagesFlipper.setInAnimation(service.animations.inFromRight());
				service.messagesFlipper.setOutAnimation(service.animations.outToLeft());
				service.messagesFlipper.showNext();
				trackSwipe();
			}

			if (!swipe_Y & ((event.getX() - service.touchStartX) > 25.0F)) {
				Log.v("FB FLIPPER", "SWIPE TO THE RIGHT");
				service.pageIndicator.previous(service.messagesFlipper.getDisplayedChild(),
						service.messagesFlipper.getChildCount());
				service.messagesFlipper.setInAnimation(service.animations.inFromLeft());
				service.messagesFlipper.setOutAnimation(service.animations.outToRight());
				service.messagesFlipper.showPrevious();
				trackSwipe();
			}

			// NO TOUCH FLING - LINK
			if (((!swipe_Y) && (Math.abs(event.getX() - service.touchStartX) < 25.0F))
					|| ((swipe_Y) && (Math.abs(event.getY() - service.touchStartY) < 25.0F))) {

				// Travel of exactly 25 pixels neither flips a page nor clears the flag, so such a
				// release returns true.
				touchConsumed = false;
			}

			if (swipe_Y) {
				service.onVerticalSwipe();
			}

			break;
		}
		Log.v("FEEDS", "CURENT VIEW IS:"
				+ (service.newsFeedFlipper.getDisplayedChild()));
		return touchConsumed;
	}

	/**
	 * Reports a swipe on the Facebook messages.
	 */
	private void trackSwipe() {
		// Reports through the service's static tracker and EventLogger, and runs only after a
		// horizontal flip.
		InAppService.tracker.sendEvent("Facebook", "Swipe on Facebook",
				"Swipe on Facebook Messages", null);
		EventLogger.logEvent(service, 1, 3);
	}
}
