/*
 * Both fades first cancel the view's running property animation, so one fade takes over from
 * another.
 */
package com.qihoo.safe.clonemaster.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Fades a view in (made visible first) or out (gone at the end).
 */
public class ViewAnimations {
    public static void fadeIn(View view, int duration) {
        view.animate().cancel();
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        // setListener(null) drops the end listener that fadeOut may have left on the animator,
        // which would otherwise hide the view when this fade ends.
        view.animate().alpha(1f).setDuration(duration).setListener(null);
    }

    public static void fadeOut(final View view, int duration) {
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(duration).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                view.setVisibility(View.GONE);
                // Alpha is set back to 1 so that a later plain setVisibility(VISIBLE) shows the
                // view fully.
                view.setAlpha(1f);
            }
        });
    }
}
