package com.qihoo.safe.clonemaster.customize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.qihoo.safe.clonemaster.analytics.AppAnalytics;
import com.qihoo.safe.clonemaster.core.broadcast.ChangeTracker;
import com.qihoo.safe.clonemaster.core.broadcast.InstalledPackageManager;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds per-package custom labels and icons in InstalledPackageManager, and tells registered
 * listeners whenever a package's customization is reset or updated.
 */
public class CustomizeManager {

    private static final String TAG = CustomizeManager.class.getSimpleName();

    /** Singleton instance. */
    private static CustomizeManager instance;

    private final Context context;
    private final InstalledPackageManager store;
    private List<WeakReference<CustomizeListener>> listeners = new ArrayList<>();

    private CustomizeManager(Context context) {
        this.context = context.getApplicationContext();
        store = InstalledPackageManager.getInstance(this.context);
    }

    /**
     * The first caller's application context is kept for the life of the process; contexts passed
     * on later calls are ignored.
     */
    public static CustomizeManager getInstance(Context context) {
        if (instance == null) {
            instance = new CustomizeManager(context);
        }

        return instance;
    }

    /**
     * Listeners are held weakly, so the caller must keep its own strong reference or it silently
     * stops being notified. Registering the same object twice has no effect, because entries are
     * compared by identity.
     */
    public synchronized void addListener(CustomizeListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Null listener not allowed");
        }

        for (WeakReference<CustomizeListener> rl : listeners) {
            if (listener == rl.get()) {
                return;
            }
        }
        listeners.add(new WeakReference<>(listener));
    }

    /**
     * 从 listeners 中删除 listener 的引用
     */
    public synchronized void removeListener(CustomizeListener listener) {
        // Passing null removes every entry whose listener has already been collected, because a
        // cleared reference returns null.
        Iterator<WeakReference<CustomizeListener>> iter = listeners.iterator();
        while (iter.hasNext()) {
            WeakReference<CustomizeListener> wl = iter.next();
            // 如果 listener 不存在于 listeners 中，则什么都不会发生。
            if (wl.get() == listener) {
                iter.remove();
            }
        }
    }

    public interface CustomizeListener {
        void onCustomizeChanged(String pkgName);
    }

    /**
     * Callbacks run on the caller's thread while this manager's lock is held. Adding or removing a
     * listener from inside onCustomizeChanged changes the list mid-iteration and throws
     * ConcurrentModificationException.
     */
    private synchronized void notifyListeners(String pkgName) {
        for (WeakReference<CustomizeListener> rl : listeners) {
            CustomizeListener l = rl.get();
            if (l != null) {
                l.onCustomizeChanged(pkgName);
            }
        }
    }

    /** Returns the custom drawable for given package. */
    public synchronized Drawable getDrawable(String pkgName, Drawable dr) {
        InstalledPackageManager.CustomPackageInfo cpi = store.getCustomPackageInfo(pkgName);

        // if no custom bitmap, just return the default icon
        if (cpi == null || cpi.customIcon == null) {
            return dr;
        }

        // A new drawable is built on every call, wrapping the stored bitmap.
        return new BitmapDrawable(context.getResources(), cpi.customIcon);
    }

    /** Returns the custom icon resource id for given package. */
    public synchronized int getSmallIconResId(String pkgName, int defaultId) {
        InstalledPackageManager.CustomPackageInfo cpi = store.getCustomPackageInfo(pkgName);

        // The custom id is returned only when a non-empty custom label exists; the icon fields are
        // not checked here.
        if (cpi == null || cpi.customLabel == null || cpi.customLabel.isEmpty()) {
            return defaultId;
        }

        return cpi.customSmallIconResId;
    }

    /** Returns the custom text for given package. */
    public synchronized CharSequence getText(String pkgName, CharSequence text) {
        InstalledPackageManager.CustomPackageInfo cpi = store.getCustomPackageInfo(pkgName);

        if (cpi == null || cpi.customLabel == null || cpi.customLabel.isEmpty()) {
            return text;
        }

        return cpi.customLabel;
    }

    /** Reset custom label and icon for the given package. */
    public synchronized void reset(String pkgName) {
        Logger.debug(TAG, "reset: %s", pkgName);

        // The prior state is read before the store changes, so the tracker receives both the
        // before and after values.
        InstalledPackageManager.CustomPackageInfo oldCpi =
                store.getCustomPackageInfo(pkgName);

        ChangeTracker.getInstance(context).updateShortcut(pkgName, oldCpi, null);

        store.resetCustomPackageInfo(pkgName);

        // Listeners are notified only after the store is changed, so getDrawable and getText
        // called from a callback see the new values.
        notifyListeners(pkgName);

        AppAnalytics.INSTANCE.onIconRestored(pkgName);
    }

    /** Stores the customization for given package. */
    public synchronized void update(
            String pkgName, CharSequence label, Bitmap customIcon, int smallIconResId) {

        InstalledPackageManager.CustomPackageInfo oldCpi =
                store.getCustomPackageInfo(pkgName);

        InstalledPackageManager.CustomPackageInfo newCpi =
                new InstalledPackageManager.CustomPackageInfo(pkgName, label.toString(), customIcon, smallIconResId);
        ChangeTracker.getInstance(context).updateShortcut(pkgName, oldCpi, newCpi);

        store.updateCustomPackageInfo(newCpi);

        notifyListeners(pkgName);

        AppAnalytics.INSTANCE.onIconCustomized(pkgName, label.toString());
    }

}
