/*
 * Loads app icons through AppIconLoader and keeps them in an LRU cache keyed by package name,
 * shared through a lazily created singleton. Entries are sized in kilobytes of bitmap memory, with
 * the total capped at a tenth of the heap limit. A failed load falls back to the system's default
 * activity icon, which is not cached.
 */
package com.qihoo.safe.clonemaster.appchooser.apps;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;

import com.qihoo.safe.clonemaster.appchooser.AppIconLoader;

public class IconCache {
    private static IconCache instance;
    // Cache size in KB: a tenth of the maximum heap
    private static final int maxCacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 10;
    private LruCache<String, Drawable> cache;
    private AppIconLoader loader;

    public static IconCache getInstance() {
        if (instance == null) {
            instance = new IconCache();
        }
        return instance;
    }

    private IconCache() {
        cache = new LruCache<String, Drawable>(maxCacheSize) {
            @Override
            protected int sizeOf(String key, Drawable value) {
                return measure(key, value);
            }

            protected int measure(String key, Drawable value) {
                if (value instanceof BitmapDrawable) {
                    // Bitmap bytes in KB, the same unit as maxCacheSize. For example, a 192x192
                    // ARGB_8888 icon is 147456 bytes and counts as 144; integer division makes
                    // icons under 1 KB count as 0.
                    return ((BitmapDrawable) value).getBitmap().getByteCount() / 1024;
                }
                // Non-bitmap drawables fall back to LruCache's default size of 1 per entry.
                return super.sizeOf(key, value);
            }
        };
    }

    private AppIconLoader getLoader(Context context) {
        if (loader == null) {
            // Created once from the first caller's resources and reused on every later call.
            loader = new AppIconLoader(context.getResources());
        }
        return loader;
    }

    public Drawable getIcon(Context context, ApplicationInfo applicationInfo) {
        Drawable drawable = cache.get(applicationInfo.packageName);
        PackageManager packageManager = context.getPackageManager();
        if (drawable == null) {
            try {
                drawable = getLoader(context).getIcon(packageManager, applicationInfo);
                cache.put(applicationInfo.packageName, drawable);
            } catch (Exception e) {
                // Any failure returns the default icon without caching it, so the next call tries
                // the loader again.
                drawable = packageManager.getDefaultActivityIcon();
            }
        }
        return drawable;
    }
}
