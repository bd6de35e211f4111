/*
 * Turns touches on the news feed pages into page flips with a 15-pixel threshold. It picks the
 * axis the same way as the messages listener, but posts no long-press runnable on down. Every
 * release then rebinds the news feed item now shown: its time-ago text, its like and comment
 * counts, and the click listeners on the like count and icon. The service's item array must hold
 * an entry for each child index the flipper can show.
 */
package com.calmenia;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.calmenia.FB.FbFeedManager;
import com.calmenia.tasks.EventLogger;

public final class FacebookNewsFeedTouchListener implements View.OnTouchListener {
	private InAppService service;
	private int displayedIndex;
	private boolean touchConsumed;

	public FacebookNewsFeedTouchListener(Context context) {
		this.service = (InAppService) context;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Stays false unless a move event follows, so a release returns true only after a move
			// and at least 15 pixels of travel.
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
			if (Math.abs(event.getY() - service.touchStartY) > Math.abs(event.getX() - service.touchStartX)){
				swipe_Y = true;
			}

			// TO BOTTOM- LOAD UPDATE FEED WITH SWIPE
			if (swipe_Y & (((event.getY() - service.touchStartY) > 15.0F)) ) {
				Log.v("NEWS FEEDS", "WE DO THE FLING TO BOTTOM - UPDATE POST");
				service.verticalFlipper.setInAnimation(service.animations.inFromTop());
				service.verticalFlipper.setOutAnimation(service.animations.outToBottom());
				service.verticalFlipper.showPrevious();
				// Only the downward vertical flip calls refreshViews; the upward one does not.
				service.refreshViews();
			}

			// TO TOP, LOAD THE WALL POST
			if (swipe_Y & (((service.touchStartY - event.getY()) > 15.0F)) ) {
				Log.v("NEWS FEEDS", "WE DO THE FLING TO TOP - WALL POST");
				service.verticalFlipper.setInAnimation(service.animations.inFromBottom());
				service.verticalFlipper.setOutAnimation(service.animations.outToTop());
				service.verticalFlipper.showNext();
			}

			// HORIZONTAL
			// LEFT RIGHT
			if (!swipe_Y & ((service.touchStartX - event.getX()) > 15.0F) ) {
				Log.v("FB FLIPPER", "SWIPE TO THE LEFT");
				// Index and count come from before showNext, for example child 2 of 5.
				service.pageIndicator.next(
						service.newsFeedFlipper.getDisplayedChild(),
						service.newsFeedFlipper.getChildCount());
				service.newsFeedFlipper.setInAnimation(service.animations.inFromRight());
				service.newsFeedFlipper.setOutAnimation(service.animations.outToLeft());
				service.newsFeedFlipper.showNext();
				service.refreshViews();
				trackSwipe();
			}

			// RIGHT - LEFT
			if (!swipe_Y & ((event.getX() - service.touchStartX) > 15.0F) ) {
				Log.v("FB FLIPPER", "SWIPE TO THE RIGHT");
				service.pageIndicator.previous(
						service.newsFeedFlipper.getDisplayedChild(),
						service.newsFeedFlipper.getChildCount());
				service.newsFeedFlipper.setInAnimation(service.animations.inFromLeft());
				service.newsFeedFlipper.setOutAnimation(service.animations.outToRight());
				service.newsFeedFlipper.showPrevious();
				service.refreshViews();
				trackSwipe();
			}

			// NO TOUCH FLING - LINK
			if (((!swipe_Y) && (Math.abs(event.getX() - service.touchStartX) < 15.0F))
					|| ((swipe_Y) && (Math.abs(event.getY() - service.touchStartY) < 15.0F))) {

				touchConsumed = false;
			}

			// Prints the index saved by the previous release, or 0 on the first, because the field
			// is reassigned below.
			Log.v("FEEDS", "CURENT VIEW IS:" + (displayedIndex));
			
			if (swipe_Y) {
				service.onVerticalSwipe();
			}

			// TIME AGO STRING
			displayedIndex = service.newsFeedFlipper.getDisplayedChild();
			// The index is read after any flip above and on every release, taps included, so the
			// views below describe the item now shown.
			final String stringTimeAgo = FbFeedManager.formatTimeAgo(service.newsFeedItems[displayedIndex].time);
			// Html.fromHtml turns the font tag into a colored span for the TextView.
			service.newsFeedItems[displayedIndex].timeView.setText(Html.fromHtml("<font color='#5A6DAA'>" + stringTimeAgo+ "</font>"));
			
			// GET COUNT AND SET TEXT TO IMAGES
			if (service.newsFeedItems[displayedIndex].likeCount.equals("0")) {
				// Only the exact string "0" hides the count, and INVISIBLE keeps its layout space.
				service.likeCountView.setVisibility(View.INVISIBLE);

			} else {
				service.likeCountView.setText(service.newsFeedItems[displayedIndex].likeCount);
				service.likeCountView.setVisibility(View.VISIBLE);
			}

			// Listeners are rebuilt on each release, so clicks on the count or the icon act on the
			// post now shown.
			service.likeCountView.setOnClickListener(new PostClickListener(service, service.newsFeedItems[displayedIndex].postId));

			service.likeIcon.setOnClickListener(new PostClickListener(service, service.newsFeedItems[displayedIndex].postId));

			// GET COUNT AND SET TEXT TO IMAGES
			if (service.newsFeedItems[displayedIndex].commentCount.equals("0")) {
				// The comment count follows the same rule as the like count.
				service.commentCountView.setVisibility(View.INVISIBLE);

			} else {
				service.commentCountView.setText(service.newsFeedItems[displayedIndex].commentCount);
				service.commentCountView.setVisibility(View.VISIBLE);
			}

			break;
		}
		return touchConsumed;
	}

	/**
	 * Reports a swipe on the Facebook news feed.
	 */
	private void trackSwipe() {
		// Reports through the static tracker and EventLogger after each horizontal flip.
		InAppService.tracker.sendEvent("Facebook", "Swipe on Facebook", "Swipe on Facebook Newsfeed", null);
		EventLogger.logEvent(service, 1, 2);
	}
	
}
