package com.star.lockpattern.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the lockpattern library's indicator (the library can't be had here): a small 3x3
 * grid of dots that shows which dots a pattern uses. The view is square.
 */
public class LockPatternIndicator extends View {
    private final List<LockPatternView.Cell> cells = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LockPatternIndicator(Context context) {
        this(context, null);
    }

    public LockPatternIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIndicator(List<LockPatternView.Cell> pattern) {
        cells.clear();
        cells.addAll(pattern);
        invalidate();
    }

    public void setDefaultIndicator() {
        cells.clear();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int side = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(side, side);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float step = getWidth() / 3f;
        for (int i = 0; i < 9; i++) {
            LockPatternView.Cell cell = LockPatternView.Cell.of(i / 3, i % 3);
            paint.setColor(cells.contains(cell) ? LockPatternView.COLOR_NORMAL : LockPatternView.COLOR_DEFAULT);
            canvas.drawCircle(step * (cell.column + 0.5f), step * (cell.row + 0.5f), step / 4f, paint);
        }
    }
}
