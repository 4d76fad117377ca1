/*
 * Shows a horizontally paged banner with a page indicator overlaid at its bottom centre, and can
 * advance it automatically. Each constructor builds the same child views and a Handler on the main
 * looper. When auto-sliding runs, one Runnable moves the pager forward one page every ten seconds
 * and posts itself again. The autoSlide flag decides whether startAutoSlideIfEnabled and
 * stopAutoSlideIfEnabled do anything. BannerPagerAdapter lets callers supply pages as plain Views.
 */
package com.qihoo.safe.clonemaster.launcher;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qihoo.safe.clonemaster.R;

public class Banner extends FrameLayout {
    private final ViewPager viewPager;
    private final ViewPagerPageIndicator indicator;
    private boolean autoSlide;
    private Handler handler;
    /**
     * Runs on the main looper and posts itself again each time, so once started it keeps going
     * until stopAutoSlide removes it from the handler's queue. It reads the page count from the
     * adapter passed to setAdapter.
     */
    private Runnable slideRunnable = new Runnable() {
        @Override
        public void run() {
            // With three pages at index 2, next becomes 3, and the check below turns it back into
            // 0.
            int next = viewPager.getCurrentItem() + 1;
            // Wraps to the first page once the next index reaches the page count.
            if (next >= viewPager.getAdapter().getCount())
                next = 0;
            viewPager.setCurrentItem(next);
            // Posting itself from inside run is what keeps the cycle going at 10 000 ms intervals.
            handler.postDelayed(this, 10 * 1000);
        }
    };

    public Banner(@NonNull Context context) {
        super(context);
        viewPager = new ViewPager(getContext());
        // Keeps up to three pages on each side of the current one alive. A small banner therefore
        // slides without its pages being destroyed and created again.
        viewPager.setOffscreenPageLimit(3);
        addView(viewPager);
        indicator = new ViewPagerPageIndicator(getContext());
        // The indicator wraps its content and is added after the pager, so FrameLayout draws it on
        // top of the pages, centred and pinned to the bottom edge.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        layoutParams.bottomMargin = getContext().getResources().getDimensionPixelSize(R.dimen.common_spacing_s);
        addView(indicator, layoutParams);
        indicator.setupWithViewPager(viewPager);
        // A main-looper Handler makes the slide Runnable touch the ViewPager on the UI thread,
        // whichever thread starts it.
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Repeats the one-argument setup because viewPager and indicator are final and must be
     * assigned in every constructor.
     */
    public Banner(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        viewPager = new ViewPager(getContext());
        viewPager.setOffscreenPageLimit(3);
        addView(viewPager);
        indicator = new ViewPagerPageIndicator(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        layoutParams.bottomMargin = getContext().getResources().getDimensionPixelSize(R.dimen.common_spacing_s);
        addView(indicator, layoutParams);
        indicator.setupWithViewPager(viewPager);
        handler = new Handler(Looper.getMainLooper());
    }

    public Banner(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        viewPager = new ViewPager(getContext());
        viewPager.setOffscreenPageLimit(3);
        addView(viewPager);
        indicator = new ViewPagerPageIndicator(getContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        layoutParams.bottomMargin = getContext().getResources().getDimensionPixelSize(R.dimen.common_spacing_s);
        addView(indicator, layoutParams);
        indicator.setupWithViewPager(viewPager);
        handler = new Handler(Looper.getMainLooper());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public Banner(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr, @StyleRes int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        viewPager = new ViewPager(getContext());
        viewPager.setOffscreenPageLimit(3);
        addView(viewPager);
        indicator = new ViewPagerPageIndicator(getContext());
        LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
        layoutParams.bottomMargin = getContext().getResources().getDimensionPixelSize(R.dimen.common_spacing_s);
        addView(indicator, layoutParams);
        indicator.setupWithViewPager(viewPager);
        handler = new Handler(Looper.getMainLooper());
    }

    public void setAdapter(BannerPagerAdapter adapter) {
        viewPager.setAdapter(adapter);
    }

    /**
     * Only records the flag. Nothing starts or stops until a caller invokes
     * startAutoSlideIfEnabled or stopAutoSlideIfEnabled.
     */
    public void setAutoSlide(boolean autoSlide) {
        this.autoSlide = autoSlide;
    }

    private void startAutoSlide() {
        // Removing any pending Runnable first means repeated starts leave a single chain;
        // otherwise two chains would advance the banner twice per interval.
        stopAutoSlide();
        handler.postDelayed(slideRunnable, 10 * 1000);
    }

    private void stopAutoSlide() {
        handler.removeCallbacks(slideRunnable);
    }

    public void startAutoSlideIfEnabled() {
        if (autoSlide)
            startAutoSlide();
    }

    public void stopAutoSlideIfEnabled() {
        // Acts only while the flag is true. A Runnable posted earlier stays queued if the flag has
        // since been cleared.
        if (autoSlide)
            stopAutoSlide();
    }

    /**
     * Each page object is the page View itself. instantiateItem adds it to the pager, destroyItem
     * removes it, and isViewFromObject matches by identity.
     */
    public static abstract class BannerPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = createPage(container, position);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * The returned View must have no parent, because instantiateItem adds it to the container
         * and Android's addView throws when the child already has one.
         */
        protected abstract View createPage(ViewGroup parent, int position);
    }
}
