/*
 * Applies the same swipe logic to the news-feed pages. A press records its start point on the
 * service and posts the long-press runnable when enabled. A release calls releaseLongPress,
 * decides whether the gesture was vertical or horizontal, flips the vertical flipper or the
 * news-feed flipper, and reports horizontal swipes. It then refreshes the time label on the item
 * now displayed. Unlike the messages listener, a press is returned as not handled.
 */
package com.calmenia;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.calmenia.tasks.EventLogger;

import java.util.Date;

import twitter4j.util.TimeSpanConverter;

public final class NewsFeedTouchListener implements View.OnTouchListener
{
	private InAppService service;
    private int displayedIndex;
    private TimeSpanConverter timeConverter;
    /**
     * The press clears this flag, a move sets it, and a release leaves it unchanged unless the
     * move was small. Example: a press followed directly by a release returns false both times,
     * while press, move, then a 40-pixel release returns true.
     */
    private boolean touchHandled = true;
    
    public NewsFeedTouchListener(Context ctx)
    {
    	this.timeConverter = new TimeSpanConverter();
    	this.service = (InAppService) ctx;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event)
    {
        boolean vertical = false;
        switch(event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            Log.v("NEWS FEEDS", "in action down");
            Log.v("NEWS FEEDS", "in action down");
            Log.v("NEWS FEEDS", "in action down");
            service.touchStartY = event.getY();
            service.touchStartX = event.getX();
            if(service.longPressEnabled)
                service.handler.post(service.longPressRunnable);
            // Only a later move sets the flag back to true.
            touchHandled = false;
            break;

        case MotionEvent.ACTION_UP:
            service.releaseLongPress(true);
            vertical = false;
            Log.v("NEWS FEEDS", "in action up");
            Log.v("NEWS FEEDS", "in action up");
            Log.v("NEWS FEEDS", "in action up");
            Log.v("NEWS FEEDS", "in action up");
            Log.v("NEWS FEEDS", "in action up");
            // Both deltas are taken from the start point that this press, or another listener,
            // last wrote on the service.
            float dy = event.getY() - service.touchStartY;
            float dx = event.getX() - service.touchStartX;
            // vertical: the gesture is mostly vertical
            if(StrictMath.abs(dy) > StrictMath.abs(dx))
                vertical = true;
            // A downward move of more than 15 pixels shows the previous vertical page.
            if(vertical & (event.getY() - service.touchStartY > 15F))
            {
                service.verticalFlipper.setInAnimation(service.animations.inFromTop());
                service.verticalFlipper.setOutAnimation(service.animations.outToBottom());
                service.verticalFlipper.showPrevious();
            }
            if(vertical & (service.touchStartY - event.getY() > 15F))
            {
                Log.v("NEWS FEEDS", "WE DO THE FLING TO TOP - WALL POST");
                service.verticalFlipper.setInAnimation(service.animations.inFromBottom());
                service.verticalFlipper.setOutAnimation(service.animations.outToTop());
                service.verticalFlipper.showNext();
            }
            // Example: x goes from 300 to 260 while y changes by 5. The gesture is horizontal and
            // 40 pixels to the left, so the indicator advances and the next feed item is shown.
            if(!vertical & (service.touchStartX - event.getX() > 15F))
            {
                Log.v("FB FLIPPER", "SWIPE TO THE LEFT");
                // The indicator gets the position from before the flip, together with the child
                // count.
                service.pageIndicator.next(service.newsFeedFlipper.getDisplayedChild(), service.newsFeedFlipper.getChildCount());
                service.newsFeedFlipper.setInAnimation(service.animations.inFromRight());
                service.newsFeedFlipper.setOutAnimation(service.animations.outToLeft());
                service.newsFeedFlipper.showNext();
                reportNewsSwipe();
            }
            if(!vertical & (event.getX() - service.touchStartX > 15F))
            {
                Log.v("FB FLIPPER", "SWIPE TO THE RIGHT");
                service.pageIndicator.previous(service.newsFeedFlipper.getDisplayedChild(), service.newsFeedFlipper.getChildCount());
                service.newsFeedFlipper.setInAnimation(service.animations.inFromLeft());
                service.newsFeedFlipper.setOutAnimation(service.animations.outToRight());
                service.newsFeedFlipper.showPrevious();
                reportNewsSwipe();
            }
            // A release under 15 pixels along its main axis is returned as not handled. A move of
            // exactly 15 pixels neither flips nor clears the flag, because the flip checks need
            // more than 15.
            if(!vertical && StrictMath.abs(event.getX() - service.touchStartX) < 15F || vertical && StrictMath.abs(event.getY() - service.touchStartY) < 15F)
                touchHandled = false;
            if(vertical)
                service.onVerticalSwipe();
            // Read after any flip, so the label refreshed belongs to the item now shown;
            // newsFeedItems needs an entry for every flipper child.
            displayedIndex = service.newsFeedFlipper.getDisplayedChild();
            Date date = service.newsFeedItems[displayedIndex].date;
            // The date is passed to the converter as it is, and the result is wrapped in a font
            // tag that Html.fromHtml turns into styled text.
            String timeHtml = (new StringBuilder("<font color='#61D2E2'>")).append(timeConverter.toTimeSpanString(date)).append("</font>").toString();
            service.newsFeedItems[displayedIndex].timeView.setText(Html.fromHtml(timeHtml));
            break;

        case MotionEvent.ACTION_MOVE:
            Log.v("NEWS FEEDS", "in action move");
            Log.v("NEWS FEEDS", "in action move");
            Log.v("NEWS FEEDS", "in action move");
            touchHandled = true;
            break;
        }
        return touchHandled;
    }

    /**
     * Records one horizontal swipe as an event on the service's tracker, carrying the session id,
     * and as an EventLogger entry with fixed codes.
     */
    private void reportNewsSwipe()
    {
        InAppService.tracker.sendEvent("Twitter", "Swipe on Twitter Newsfeed", String.valueOf(InAppService.sessionId), null);
        EventLogger.logEvent(service, 2, 30);
    }
}
