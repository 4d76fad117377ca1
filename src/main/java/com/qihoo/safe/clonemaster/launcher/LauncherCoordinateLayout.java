/*
 * A CoordinatorLayout that tells the hosting MainActivity to hide its launch instruction on every
 * touch it sees. It then lets the normal interception decide where the touch goes.
 */
package com.qihoo.safe.clonemaster.launcher;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.qihoo.safe.clonemaster.MainActivity;

public class LauncherCoordinateLayout extends CoordinatorLayout {

    public LauncherCoordinateLayout(Context context) {
        super(context);
    }

    public LauncherCoordinateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LauncherCoordinateLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The cast assumes the layout's context is MainActivity itself; any other context throws
     * ClassCastException on the first touch.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Any touch on the launcher notifies the hosting activity first
        ((MainActivity) getContext()).hideLaunchInstruction();
        // Returning the superclass result leaves children and behaviours to receive touches as
        // they normally would.
        return super.onInterceptTouchEvent(ev);
    }
}
