/*
 * Hosts a banner ad View handed in from outside, first detaching it from wherever it currently
 * sits so one ad View can move between containers.
 */
package com.qihoo.safe.clonemaster.launcher;

import android.content.Context;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;


public class BannerAdView extends FrameLayout {
    private static final String TAG = BannerAdView.class.getSimpleName();

    public BannerAdView(@NonNull Context context) {
        super(context);
    }

    public BannerAdView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerAdView(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void setAdView(View bannerAdView) {
        // The banner is one shared view; the grid's ad row may hold it.
        if (bannerAdView.getParent() instanceof ViewGroup) {
            ((ViewGroup) bannerAdView.getParent()).removeView(bannerAdView);
        }
        // The detach above is required: ViewGroup.addView throws IllegalStateException for a child
        // that still has a parent.
        addView(bannerAdView);
    }
}
