/*
 * Turns a drawable into a bitmap: a BitmapDrawable's own bitmap is returned as is, and any other
 * drawable is drawn onto a new ARGB bitmap of its intrinsic size.
 */
package com.qihoo.safe.clonemaster.core.broadcast;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/** Drawables as bitmaps, for task descriptions. */
public class ColorResolver {
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Each side is clamped to 1, since drawables with no intrinsic size return -1.
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return bitmap;
    }
}
