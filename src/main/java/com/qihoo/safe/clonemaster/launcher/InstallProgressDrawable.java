package com.qihoo.safe.clonemaster.launcher;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Overlay of an installing icon: a rounded shade over the part not yet installed, shrinking from the
 * bottom as progress (0..1) grows. Nothing is drawn when not installing.
 */
public class InstallProgressDrawable extends Drawable {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float cornerRadius;
    private final RectF rect = new RectF();
    private boolean installing;
    private float progress;

    public InstallProgressDrawable(int cornerRadius, int color) {
        this.cornerRadius = cornerRadius;
        paint.setColor(color);
    }

    public void setInstalling(boolean installing) {
        this.installing = installing;
        invalidateSelf();
    }

    /** Set by the icon's ObjectAnimator through the "progress" property. */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        if (!installing) {
            return;
        }
        Rect b = getBounds();
        rect.set(b.left, b.top, b.right, b.bottom - b.height() * progress);
        canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
