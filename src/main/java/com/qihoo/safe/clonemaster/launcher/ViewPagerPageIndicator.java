/*
 * Draws one dot per page of the attached ViewPager, lighting the current page's dot.
 * setupWithViewPager registers page and adapter listeners and binds the pager's current adapter.
 * The DataSetObserver re-measures and redraws the row whenever the adapter's data changes or the
 * adapter is replaced. The width follows the page count, and the height is one dot.
 */
package com.qihoo.safe.clonemaster.launcher;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * A row of dots, one per page of the pager, the current one opaque. It follows the pager's adapter
 * and its data changes, so it may be set up before the adapter.
 */
public class ViewPagerPageIndicator extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int dotSize;
    private ViewPager viewPager;
    private PagerAdapter adapter;

    /**
     * Re-measuring is needed as well as redrawing, because a change in page count changes the
     * view's width.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }
    };

    public ViewPagerPageIndicator(Context context) {
        super(context);
        // 6dp in pixels, for example 12 px at density 2.
        dotSize = Math.round(6 * getResources().getDisplayMetrics().density);
        paint.setColor(0xffffffff);
    }

    public void setupWithViewPager(ViewPager pager) {
        viewPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                invalidate();
            }
        });
        pager.addOnAdapterChangeListener(new ViewPager.OnAdapterChangeListener() {
            @Override
            public void onAdapterChanged(@NonNull ViewPager pager, @Nullable PagerAdapter oldAdapter, @Nullable PagerAdapter newAdapter) {
                setAdapter(newAdapter);
            }
        });
        setAdapter(pager.getAdapter());
    }

    private void setAdapter(PagerAdapter newAdapter) {
        if (adapter != null) {
            // Unregistering keeps changes in a replaced adapter from touching this view.
            adapter.unregisterDataSetObserver(observer);
        }
        adapter = newAdapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // Run even when the new adapter is null, so the row shrinks to zero width at once.
        observer.onChanged();
    }

    int getCount() {
        // With no adapter there are no dots.
        return adapter != null ? adapter.getCount() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        // Dots are separated by gaps one dot wide: 3 pages with 6 px dots give 6 × (2 × 3 − 1) =
        // 30 px; zero pages give zero width.
        setMeasuredDimension(count > 0 ? dotSize * (2 * count - 1) : 0, dotSize);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Before a pager is attached, the first dot is drawn as current.
        int current = viewPager != null ? viewPager.getCurrentItem() : 0;
        float radius = dotSize / 2f;
        for (int i = 0; i < getCount(); i++) {
            paint.setAlpha(i == current ? 255 : 100);
            // The centre of dot i lies at radius + 2·i·dotSize: with 6 px dots, centres at 3, 15
            // and 27 px, each at a 12 px step.
            canvas.drawCircle(radius + 2 * i * dotSize, radius, radius, paint);
        }
    }
}
