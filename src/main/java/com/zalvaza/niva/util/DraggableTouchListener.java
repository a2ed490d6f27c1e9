/*
 * On ACTION_DOWN, records the gap between the view's position and the finger's raw screen
 * coordinates. On each ACTION_MOVE, places the view at the finger plus that gap, clamped to the
 * container. Other actions return false for other handlers.
 */
package com.zalvaza.niva.util;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lets the user drag a view with a finger, kept inside its container.
 */
public class DraggableTouchListener implements View.OnTouchListener {

    private final View view;
    private final ViewGroup container;
    private float offsetX;
    private float offsetY;

    public DraggableTouchListener(View view, ViewGroup container) {
        this.view = view;
        this.container = container;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                offsetX = view.getX() - event.getRawX();
                offsetY = view.getY() - event.getRawY();
                return true;
            case MotionEvent.ACTION_MOVE:
                // The max with 0 keeps the range valid when the view is larger than the container;
                // for example, a container 300 wide and a view 100 wide allow x from 0 to 200.
                float maxX = Math.max(0, container.getWidth() - view.getWidth());
                float maxY = Math.max(0, container.getHeight() - view.getHeight());
                view.setX(Math.min(maxX, Math.max(0, event.getRawX() + offsetX)));
                view.setY(Math.min(maxY, Math.max(0, event.getRawY() + offsetY)));
                return true;
            default:
                return false;
        }
    }
}
