/*
 * Turns touches on the messages pages into swipes. A press stores its start point in the shared
 * InAppService fields and posts the service's long-press runnable when that is enabled. A release
 * calls releaseLongPress, compares the end point with the start, and flips either the vertical
 * flipper or the messages flipper with matching animations; horizontal flips also move the page
 * indicator and are reported. Then the relative time on the message now shown is refreshed, and
 * the returned flag tells the view whether the touch was consumed.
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

public final class MessagesTouchListener implements View.OnTouchListener
{
	private InAppService service;
    private int displayedIndex;
    private TimeSpanConverter timeConverter;
    /**
     * Returned from every onTouch call: press and move set it to true, and only a release that
     * moved under 15 pixels along its main axis clears it.
     */
    private boolean touchHandled = true;
    
    /**
     * The context has to be the InAppService itself, because any other context fails the cast with
     * a ClassCastException.
     */
    public MessagesTouchListener(Context ctx)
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
            // The start point is kept on the service, and the other touch listeners write the same
            // two fields.
            service.touchStartY = event.getY();
            service.touchStartX = event.getX();
            if(service.longPressEnabled)
                service.handler.post(service.longPressRunnable);
            touchHandled = true;
            break;

        case MotionEvent.ACTION_UP:
            service.releaseLongPress(true);
            vertical = false;
            float dy = event.getY() - service.touchStartY;
            float dx = event.getX() - service.touchStartX;
            // vertical: the gesture is mostly vertical
            if(StrictMath.abs(dy) > StrictMath.abs(dx))
                vertical = true;
            // Example: start y 300, end y 280, x change 4. The gesture is vertical and 20 > 15
            // upward, so the upward check holds and the next vertical page is shown.
            if(vertical & (event.getY() - service.touchStartY > 15F))
            {
                Log.v("NEWS FEEDS", "WE DO THE FLING TO BOTTOM - UPDATE POST");
                service.verticalFlipper.setInAnimation(service.animations.inFromTop());
                service.verticalFlipper.setOutAnimation(service.animations.outToBottom());
                service.verticalFlipper.showPrevious();
            }
            // An upward move of more than 15 pixels shows the next vertical page; the two vertical
            // checks need opposite signs, so at most one of them runs.
            if(vertical & (service.touchStartY - event.getY() > 15F))
            {
                Log.v("NEWS FEEDS", "WE DO THE FLING TO TOP - WALL POST");
                service.verticalFlipper.setInAnimation(service.animations.inFromBottom());
                service.verticalFlipper.setOutAnimation(service.animations.outToTop());
                service.verticalFlipper.showNext();
            }
            // Horizontal flips need a gesture that is not vertical. Example: x goes from 200 to
            // 150 while y changes by 10, which is a left swipe of 50, so the indicator advances
            // and the next message is shown.
            if(!vertical & (service.touchStartX - event.getX() > 15F))
            {
                Log.v("FB FLIPPER", "SWIPE TO THE LEFT");
                // The indicator gets the displayed index before showNext runs, so it receives the
                // old position together with the child count.
                service.pageIndicator.next(service.messagesFlipper.getDisplayedChild(), service.messagesFlipper.getChildCount());
                service.messagesFlipper.setInAnimation(service.animations.inFromRight());
                service.messagesFlipper.setOutAnimation(service.animations.outToLeft());
                service.messagesFlipper.showNext();
                reportMessagesSwipe();
            }
            if(!vertical & (event.getX() - service.touchStartX > 15F))
            {
                Log.v("FB FLIPPER", "SWIPE TO THE RIGHT");
                service.pageIndicator.previous(service.messagesFlipper.getDisplayedChild(), service.messagesFlipper.getChildCount());
                service.messagesFlipper.setInAnimation(service.animations.inFromLeft());
                service.messagesFlipper.setOutAnimation(service.animations.outToRight());
                service.messagesFlipper.showPrevious();
                reportMessagesSwipe();
            }
            // Java groups this as two and-pairs joined by or. Example: a tap that moves 3 pixels
            // right and 1 down is horizontal with under 15 pixels of x, so it is returned as not
            // handled. A move of exactly 15 neither flips, because the checks need more than 15,
            // nor clears the flag.
            if(!vertical && StrictMath.abs(event.getX() - service.touchStartX) < 15F || vertical && StrictMath.abs(event.getY() - service.touchStartY) < 15F)
                touchHandled = false;
            if(vertical)
                service.onVerticalSwipe();
            // The index is read after any flip, so the label refreshed belongs to the message now
            // on screen; it also indexes messageItems, which needs an entry for every flipper
            // child.
            displayedIndex = service.messagesFlipper.getDisplayedChild();
            Date date = service.messageItems[displayedIndex].date;
            // A message without a date keeps the time text it already had.
            if(date != null)
            {
                // The time-span text from TimeSpanConverter is wrapped in a font tag, and
                // Html.fromHtml turns that markup into styled text for the label.
                String timeHtml = (new StringBuilder("<font color='#61D2E2'>")).append(timeConverter.toTimeSpanString(date)).append("</font>").toString();
                service.messageItems[displayedIndex].timeView.setText(Html.fromHtml(timeHtml));
            }
            break;

        case MotionEvent.ACTION_MOVE:
            // Any move marks the touch as handled again.
            touchHandled = true;
            break;
        }
        return touchHandled;
    }

    /**
     * Records one horizontal swipe in two places: an event on the service's tracker carrying the
     * current session id, and an EventLogger entry with fixed codes.
     */
    private void reportMessagesSwipe()
    {
        InAppService.tracker.sendEvent("Twitter", "Swipe on Twitter Messages", String.valueOf(InAppService.sessionId), null);
        EventLogger.logEvent(service, 2, 31);
    }
}
