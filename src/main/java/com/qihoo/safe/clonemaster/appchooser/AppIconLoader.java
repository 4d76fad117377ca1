/*
 * Loads an application's icon and redraws it into a bitmap whose longer side matches the
 * app_icon_size dimension, so every icon in a list has the same footprint. getIcon first loads the
 * icon, falling back to the package manager's default activity icon if loading throws, then scales
 * the result keeping its aspect ratio.
 */
package com.qihoo.safe.clonemaster.appchooser;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;

public class AppIconLoader {
    private final static String TAG = AppIconLoader.class.getSimpleName();

    private Resources resources;

    public AppIconLoader(Resources resources) {
        this.resources = resources;
    }

    public Drawable getIcon(PackageManager packageManager, ApplicationInfo applicationInfo) {
        return scaleToIconSize(loadIcon(packageManager, applicationInfo));
    }

    private Drawable scaleToIconSize(Drawable drawable) {
        int iconSize = resources.getDimensionPixelSize(R.dimen.app_icon_size);
        // The scale makes the longer side equal iconSize: with iconSize 48 and a 192x96 icon,
        // scale is 0.25, giving a 48x24 bitmap.
        float scale = iconSize / (float)Math.max(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        int scaledIntrinsicWidth = (int)(drawable.getIntrinsicWidth() * scale);
        int scaledIntrinsicHeight = (int)(drawable.getIntrinsicHeight() * scale);

        Bitmap bitmap = Bitmap.createBitmap(scaledIntrinsicWidth, scaledIntrinsicHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, scaledIntrinsicWidth, scaledIntrinsicHeight);
        drawable.draw(canvas);
        canvas.setBitmap(null);
        return new BitmapDrawable(resources, bitmap);
    }

    private static Drawable loadIcon(PackageManager packageManager, ApplicationInfo applicationInfo) {
        Drawable icon;
        try {
            icon = applicationInfo.loadIcon(packageManager);
        } catch (Throwable e) {
            Logger.error(TAG, "loadIcon failed", e);
            icon = packageManager.getDefaultActivityIcon();
        }
        return icon;
    }

}
