/*
 * Turns touches on the notification pages into page flips with a 25-pixel threshold, using the
 * larger displacement to choose the vertical flipper or the notifications flipper. Horizontal
 * flips refresh the service views and are reported through trackSwipe. Every release then rewrites
 * the time-ago text of the notification now shown, so the service's item array must cover each
 * child index of the flipper.
 */
package com.calmenia;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.calmenia.FB.FbFeedManager;
import com.calmenia.tasks.EventLogger;

public final class NotificationsTouchListener implements View.OnTouchListener {
	private InAppService service;
	private int displayedIndex;
	private boolean touchConsumed;

	public NotificationsTouchListener(Context context) {
		this.service = (InAppService) context;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Stays false unless a move follows, so a release returns true only after a move and
			// at least 25 pixels of travel.
			touchConsumed = false;
			service.touchStartY = event.getY();
			service.touchStartX = event.getX();
			break;
		case MotionEvent.ACTION_MOVE:
			touchConsumed = true;
			break;
		case MotionEvent.ACTION_UP:
			service.releaseLongPress(true);

			// VERTICAL
			boolean swipe_Y = false;
			// A tie counts as horizontal. For example, dx=-40, dy=40 flips to the next
			// notification.
			if (Math.abs(event.getY() - service.touchStartY) > Math.abs(event.getX() - service.touchStartX)){
				swipe_Y = true;
			}

			// TO BOTTOM- LOAD SNIPPETS WITH SWIPE
			if (swipe_Y & (((event.getY() - service.touchStartY) > 25.0F)) ) {
				Log.v("NEWS FEEDS", "WE DO THE FLING TO BOTTOM - SNIPPET");
				service.verticalFlipper.setInAnimation(service.animations.inFromTop());
				service.verticalFlipper.setOutAnimation(service.animations.outToBottom());
				// Neither vertical flip here calls refreshViews, unlike the downward flip in the
				// news feed listener.
				service.verticalFlipper.showPrevious();
			}

			// TO TOP, LOAD THE UPDATE STATUS
			if (swipe_Y & (((service.touchStartY - event.getY()) > 25.0F)) ) {
				Log.v("NEWS FEEDS", "WE DO THE FLING TO TOP - UPDATE STATUS");
				service.verticalFlipper.setInAnimation(service.animations.inFromBottom());
				service.verticalFlipper.setOutAnimation(service.animations.outToTop());
				service.verticalFlipper.showNext();
			}

			// HORIZONTAL
			// LEFT RIGHT
			if (!swipe_Y & ((service.touchStartX - event.getX()) > 25.0F) ) {
				Log.v("FB FLIPPER", "SWIPE TO THE LEFT");
				// The indicator gets the index and count from before the flip.
				service.pageIndicator.next(
						service.notificationsFlipper.getDisplayedChild(),
						service.notificationsFlipper.getChildCount());
				service.notificationsFlipper.setInAnimation(service.animations.inFromRight());
				service.notificationsFlipper.setOutAnimation(service.animations.outToLeft());
				service.notificationsFlipper.showNext();
				service.refreshViews();
				trackSwipe();
			}

			// RIGHT - LEFT
			if (!swipe_Y & ((event.getX() - service.touchStartX) > 25.0F) ) {
				Log.v("FB FLIPPER", "SWIPE TO THE RIGHT");
				service.pageIndicator.previous(
						service.notificationsFlipper.getDisplayedChild(),
						service.notificationsFlipper.getChildCount());
				service.notificationsFlipper.setInAnimation(service.animations.inFromLeft());
				service.notificationsFlipper.setOutAnimation(service.animations.outToRight());
				service.notificationsFlipper.showPrevious();
				service.refreshViews();
				trackSwipe();
			}

			// NO TOUCH FLING - LINK
			if (((!swipe_Y) && (Math.abs(event.getX() - service.touchStartX) < 25.0F))
					|| ((swipe_Y) && (Math.abs(event.getY() - service.touchStartY) < 25.0F))) {

				// Travel of exactly 25 pixels neither flips a page nor clears the flag.
				touchConsumed = false;
			}

			// The index is read after any flip, so the log and the time text both use the child
			// now shown.
			displayedIndex = service.notificationsFlipper.getDisplayedChild();


			Log.v("FEEDS", "CURENT VIEW IS:" + (displayedIndex));
			
			if (swipe_Y) {
				service.onVerticalSwipe();
			}

			// TIME AGO STRING
			final String stringTimeAgo = FbFeedManager.formatTimeAgo(service.notificationItems[displayedIndex].time);
			// Html.fromHtml turns the font tag into a colored span for the TextView.
			service.notificationItems[displayedIndex].timeView.setText(Html.fromHtml("<font color='#5A6DAA'>" + stringTimeAgo+ "</font>"));

			break;
		}
		return touchConsumed;
	}
	/**
	 * Reports a swipe on the Facebook notifications.
	 */
	private void trackSwipe() {
		// Reports through the static tracker and EventLogger after each horizontal flip.
		InAppService.tracker.sendEvent("Facebook", "Swipe on Facebook", "Swipe on Facebook Notifications", null);
		EventLogger.logEvent(service, 1, 4);
		
	}
}
