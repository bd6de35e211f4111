/*
 * Handles touches on the snippets page, where only vertical swipes flip pages. A press stores its
 * start point on the service and posts the long-press runnable when that is enabled. A release
 * calls releaseLongPress and, if y moved more than 15 pixels, flips the service's vertical flipper
 * up or down; horizontal movement is not acted on.
 */
package com.calmenia;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public final class SnippetsTouchListener implements View.OnTouchListener
{
	private InAppService service;
    /**
     * Starts false. A press clears it, a move sets it, and a release changes it only when the move
     * was small.
     */
    private boolean touchHandled;
    
    public SnippetsTouchListener(Context ctx)
    {
        this.service = (InAppService) ctx;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event)
    {
        boolean vertical = false;
        switch(event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
            if(service.longPressEnabled)
                service.handler.post(service.longPressRunnable);
            touchHandled = false;
            service.touchStartY = event.getY();
            service.touchStartX = event.getX();
            break;

        case MotionEvent.ACTION_UP:
            service.releaseLongPress(true);
            float dy = event.getY() - service.touchStartY;
            // vertical means y movement over 15 pixels, whatever the horizontal movement was.
            if(StrictMath.abs(dy) > 15F)
            {
                vertical = true;
            }
            // The flip checks use only y, so a diagonal drag of 40 down and 100 across still shows
            // the previous vertical page.
            if(event.getY() - service.touchStartY > 15F)
            {
                Log.v("SNIPPETS", "WE DO THE FLING TO BOTTOM - TO POST WALL");
                service.verticalFlipper.setInAnimation(service.animations.inFromTop());
                service.verticalFlipper.setOutAnimation(service.animations.outToBottom());
                service.verticalFlipper.showPrevious();
            }
            // Example: y goes from 400 to 350, which is 50 pixels upward, so the next vertical
            // page is shown.
            if(service.touchStartY - event.getY() > 15F)
            {
                Log.v("POST WALL", "WE DO THE FLING TO TOP - NEWS FEEDS");
                service.verticalFlipper.setInAnimation(service.animations.inFromBottom());
                service.verticalFlipper.setOutAnimation(service.animations.outToTop());
                service.verticalFlipper.showNext();
            }
            // Example: a tap that moves 5 pixels in x and 3 in y is not vertical, so the flag is
            // cleared and the touch is returned as not handled.
            if(!vertical && StrictMath.abs(event.getX() - service.touchStartX) < 15F || vertical && StrictMath.abs(event.getY() - service.touchStartY) < 15F)
                touchHandled = false;
            if(vertical)
                service.onVerticalSwipe();
            break;

        case MotionEvent.ACTION_MOVE:
        	touchHandled = true;
            break;
        }
        // Logs the news-feed flipper's displayed child on every event, whatever the action was.
        Log.v("FEEDS", (new StringBuilder("CURENT VIEW IS:")).append(service.newsFeedFlipper.getDisplayedChild()).toString());
        return touchHandled;
    }
}
