package com.star.lockpattern.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the lockpattern library's pattern view (the library can't be had here): a 3x3 grid
 * of dots; a drag joins them into a pattern, passing a dot that lies between two joined ones joins
 * it too, and lifting the finger hands the pattern to the listener. The view is square.
 */
public class LockPatternView extends View {
    static final int COLOR_DEFAULT = 0xFFB2B2B2;
    static final int COLOR_NORMAL = 0xFF00AAEE;
    static final int COLOR_ERROR = 0xFFF3323B;

    public enum DisplayMode { DEFAULT, NORMAL, ERROR }

    public interface OnPatternListener {
        void onPatternStart();

        void onPatternComplete(List<Cell> cells);
    }

    /** A dot of the grid; its index is row * 3 + column. */
    public static final class Cell {
        private static final Cell[] CELLS = new Cell[9];
        static {
            for (int i = 0; i < 9; i++) CELLS[i] = new Cell(i / 3, i % 3);
        }
        public final int row;
        public final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public static Cell of(int row, int column) {
            return CELLS[row * 3 + column];
        }

        public int getIndex() {
            return row * 3 + column;
        }

        @Override
        public String toString() {
            return "(" + row + "," + column + ")";
        }
    }

    private final List<Cell> pattern = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnPatternListener listener;
    private DisplayMode mode = DisplayMode.DEFAULT;
    private float touchX, touchY;
    private boolean drawing;
    private final Runnable clearPattern = new Runnable() {
        @Override
        public void run() {
            clearPattern();
        }
    };

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternListener(OnPatternListener listener) {
        this.listener = listener;
    }

    /** Colours the drawn pattern: NORMAL while right, ERROR when refused, DEFAULT when idle. */
    public void setPattern(DisplayMode mode) {
        this.mode = mode;
        invalidate();
    }

    private void clearPattern() {
        removeCallbacks(clearPattern);
        pattern.clear();
        mode = DisplayMode.DEFAULT;
        invalidate();
    }

    public void postClearPatternRunnable(long delayMillis) {
        removeCallbacks(clearPattern);
        postDelayed(clearPattern, delayMillis);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int side = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(side, side);
    }

    private float center(int i, int size) {
        return size * (2 * i + 1) / 6f;
    }

    private Cell hit(float x, float y) {
        int column = (int) (x * 3 / getWidth());
        int row = (int) (y * 3 / getHeight());
        if (row < 0 || row > 2 || column < 0 || column > 2) return null;
        float dx = x - center(column, getWidth()), dy = y - center(row, getHeight());
        float radius = getWidth() / 6f * 0.6f;
        return dx * dx + dy * dy <= radius * radius ? Cell.of(row, column) : null;
    }

    private void add(Cell cell) {
        if (pattern.contains(cell)) return;
        if (!pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            int dr = cell.row - last.row, dc = cell.column - last.column;
            if (dr % 2 == 0 && dc % 2 == 0) {
                Cell middle = Cell.of(last.row + dr / 2, last.column + dc / 2);
                if (!pattern.contains(middle)) pattern.add(middle);
            }
        }
        pattern.add(cell);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        touchX = event.getX();
        touchY = event.getY();
        Cell cell = hit(touchX, touchY);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                clearPattern();
                drawing = true;
                mode = DisplayMode.NORMAL;
                if (listener != null) listener.onPatternStart();
                if (cell != null) add(cell);
                break;
            case MotionEvent.ACTION_MOVE:
                if (drawing && cell != null) add(cell);
                break;
            case MotionEvent.ACTION_UP:
                if (drawing && cell != null) add(cell);
                drawing = false;
                if (listener != null && !pattern.isEmpty()) listener.onPatternComplete(new ArrayList<>(pattern));
                break;
            case MotionEvent.ACTION_CANCEL:
                drawing = false;
                clearPattern();
                break;
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        int color = mode == DisplayMode.ERROR ? COLOR_ERROR : COLOR_NORMAL;
        paint.setStrokeWidth(w / 40f);
        paint.setColor(color);
        for (int i = 1; i < pattern.size(); i++) {
            Cell a = pattern.get(i - 1), b = pattern.get(i);
            canvas.drawLine(center(a.column, w), center(a.row, h), center(b.column, w), center(b.row, h), paint);
        }
        if (drawing && !pattern.isEmpty()) {
            Cell last = pattern.get(pattern.size() - 1);
            canvas.drawLine(center(last.column, w), center(last.row, h), touchX, touchY, paint);
        }
        for (int i = 0; i < 9; i++) {
            Cell cell = Cell.of(i / 3, i % 3);
            paint.setColor(pattern.contains(cell) ? color : COLOR_DEFAULT);
            canvas.drawCircle(center(cell.column, w), center(cell.row, h), w / 6f * (pattern.contains(cell) ? 0.35f : 0.2f), paint);
        }
    }
}
