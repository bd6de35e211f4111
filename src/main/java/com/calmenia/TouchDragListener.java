/*
 * Moves the floating window with the finger while the service is in drag mode. It uses raw screen
 * coordinates, which stay correct while the window moves under the finger. Drag mode is set
 * outside this class and cleared here on release, and the last touch point is kept on the service
 * between events.
 */
package com.calmenia;

import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;

public final class TouchDragListener implements View.OnTouchListener {
    private InAppService service;
    /**
     * Returned from onTouch; true only while a drag is moving or on the release that ends a drag.
     */
    private boolean moved;

    public TouchDragListener(InAppService inAppService) {
        this.service = inAppService;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each press records its point even outside drag mode, so the first drag move
                // measures from here.
                this.service.lastTouchX = (int) motionEvent.getRawX();
                this.service.lastTouchY = (int) motionEvent.getRawY();
                this.moved = false;
                break;
            case MotionEvent.ACTION_UP:
                // A release after a drag ends drag mode and returns true, so the view does not
                // also treat it as a click.
                if (this.service.dragMode) {
                    this.service.dragMode = false;
                    this.moved = true;
                    break;
                }
                this.moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Move the floating window by the distance dragged since the last event
                if (this.service.dragMode) {
                    this.service.windowParams.gravity = Gravity.NO_GRAVITY;
                    // The window moves by the distance since the last event. For example, a last X
                    // of 100 and a raw X of 130 add 30 to x.
                    this.service.windowParams.x += ((int) motionEvent.getRawX()) - this.service.lastTouchX;
                    this.service.windowParams.y += ((int) motionEvent.getRawY()) - this.service.lastTouchY;
                    this.service.windowManager.updateViewLayout(this.service.floatingView, this.service.windowParams);
                    // The reference point follows each update, so the next move adds only its own
                    // new distance.
                    this.service.lastTouchX = (int) motionEvent.getRawX();
                    this.service.lastTouchY = (int) motionEvent.getRawY();
                    this.moved = true;
                    Log.v("DRAG_LOG", "THE MOVE VALUE IS:   " + this.moved);
                    break;
                }
                break;
        }
        Log.v("DRAG_LOG", "THE VALUE IS:   " + this.moved);
        // Outside drag mode every event returns false, leaving the view's normal handling in
        // place.
        return this.moved;
    }
}
