/*
 * Turns horizontal swipes on the RSS flipper into page changes. ACTION_DOWN stores the start point
 * on the service, and ACTION_UP compares the end X with it to move the flipper and its indicator
 * forward or back. Each swipe is reported to the tracker and the event logger. The value onTouch
 * returns tells the view whether the event was consumed.
 */
package com.calmenia;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.calmenia.tasks.EventLogger;

public final class RssSwipeTouchListener implements View.OnTouchListener {
    private InAppService service;
    /**
     * Set by any ACTION_MOVE and cleared by ACTION_DOWN or by a short release; onTouch returns it.
     */
    private boolean moved;
    
    /**
     * The context must be the InAppService itself, or the cast throws ClassCastException.
     */
    public RssSwipeTouchListener(Context context) {
    	this.service = (InAppService) context;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        Log.v("RSS FLIPPER", "TOUCH TO THE LEFT");
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.v("RSS FLIPPER", "TOUCH TO THE ACTION_DOWN");
                // The start point is stored on the service, so it is shared with any other code
                // that reads touchStartX or touchStartY.
                this.service.touchStartY = motionEvent.getY();
                this.service.touchStartX = motionEvent.getX();
                this.moved = false;
                break;
            case MotionEvent.ACTION_UP:
                // A horizontal move of more than 25 pixels counts as a swipe
                Log.v("RSS FLIPPER", "TOUCH TO THE ACTION_UP");
                // Every release marks touch as active on the service, whether or not it was a
                // swipe.
                this.service.setTouchActive(true);
                // A left swipe is when the start X minus the end X exceeds 25. For example, 300 to
                // 250 gives 50, so the next item slides in from the right.
                if (this.service.touchStartX - motionEvent.getX() > 25.0f) {
                    Log.v("RSS FLIPPER", "SWIPE TO THE LEFT");
                    // The indicator receives the displayed index before showNext changes it.
                    this.service.rssIndicator.next(this.service.rssFlipper.getDisplayedChild(), this.service.rssFlipper.getChildCount());
                    this.service.rssFlipper.setInAnimation(this.service.animations.inFromRight());
                    this.service.rssFlipper.setOutAnimation(this.service.animations.outToLeft());
                    this.service.rssFlipper.showNext();
                    this.service.resetIdleTimer();
                    reportRssSwipe();
                }
                // This mirrors the left case: 250 to 300 gives 50 and shows the previous item. The
                // two tests exclude each other, and a move of exactly 25 triggers neither.
                if (motionEvent.getX() - this.service.touchStartX > 25.0f) {
                    Log.v("RSS FLIPPER", "SWIPE TO THE RIGHT");
                    this.service.rssIndicator.previous(this.service.rssFlipper.getDisplayedChild(), this.service.rssFlipper.getChildCount());
                    this.service.rssFlipper.setInAnimation(this.service.animations.inFromLeft());
                    this.service.rssFlipper.setOutAnimation(this.service.animations.outToRight());
                    this.service.rssFlipper.showPrevious();
                    this.service.resetIdleTimer();
                    reportRssSwipe();
                }
                // A move under 25 pixels clears moved so the release is not consumed. A swipe, or
                // a move of exactly 25, keeps whatever ACTION_MOVE set.
                if (StrictMath.abs(this.service.touchStartX - motionEvent.getX()) < 25.0f) {
                    this.moved = false;
                    break;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                Log.v("RSS FLIPPER", "TOUCH TO THE ACTION_MOVE");
                this.moved = true;
                break;
        }
        // When this returns false, the view's own onTouchEvent also handles the event.
        return this.moved;
    }

    private void reportRssSwipe() {
        // The feed title for both reports is looked up by the service's currentFeedId at the time
        // of the swipe.
        InAppService.tracker.sendEvent("RSS", "Click on icon RSS : " + ((FeedConfig) FeedRegistry.feeds.get(this.service.currentFeedId)).title, "Swipe on RSS : " + ((FeedConfig) FeedRegistry.feeds.get(this.service.currentFeedId)).title, null);
        EventLogger.logWithLabel(this.service, 26, ((FeedConfig) FeedRegistry.feeds.get(this.service.currentFeedId)).title);
    }
}
