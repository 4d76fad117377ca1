/*
 * Turns a string resource into a Drawable that draws that text in one colour, centred in its
 * bounds. The intrinsic size is 24dp square, but the text is scaled to whatever bounds the
 * drawable is given when it draws.
 */
package com.qihoo.safe.common.icon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.annotation.StringRes;

/**
 * Menu icons drawn from a glyph string in one colour, 24dp square.
 */
public class IconFonts {

    public static Drawable createIcon(Context context, @StringRes int glyph, @ColorInt int color) {
        // For example, 24dp is 72 px at density 3.
        int size = Math.round(24 * context.getResources().getDisplayMetrics().density);
        return new GlyphDrawable(context.getString(glyph), color, size);
    }

    private static class GlyphDrawable extends Drawable {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String glyph;
        private final int size;

        GlyphDrawable(String glyph, int color, int size) {
            this.glyph = glyph;
            this.size = size;
            paint.setColor(color);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            Rect b = getBounds();
            // The text size follows the current bounds height, not the intrinsic size: 72 px
            // bounds give 57.6 px text.
            paint.setTextSize(b.height() * 0.8f);
            Paint.FontMetrics fm = paint.getFontMetrics();
            // The ascent is negative, so with ascent −40 and descent 10 the baseline is centreY +
            // 15, which puts the middle of the text's ascent–descent box on the centre.
            canvas.drawText(glyph, b.exactCenterX(), b.exactCenterY() - (fm.ascent + fm.descent) / 2, paint);
        }

        /**
         * Width and height both return the same size, so the drawable is square unless bounds set
         * otherwise.
         */
        @Override
        public int getIntrinsicWidth() {
            return size;
        }

        @Override
        public int getIntrinsicHeight() {
            return size;
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
