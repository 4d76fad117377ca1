/*
 * Lists APK archives in the public downloads directory as AppInfo entries and reports changes to
 * one weakly held listener. getApps rescans the directory on every call, parses each .apk through
 * the package manager and converts it with the shared icon loader. Two sources call the listener
 * through listenerRef: a FileObserver on the directory and a receiver for external-application
 * availability broadcasts. Neither source is active until addListener, and removeListener stops
 * both.
 */
package com.qihoo.safe.clonemaster.appchooser.apk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.FileObserver;

import com.qihoo.safe.clonemaster.appchooser.AppIconLoader;
import com.qihoo.safe.clonemaster.appchooser.AppInfo;
import com.qihoo.safe.clonemaster.appchooser.AppRepo;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ApkFileRepo implements AppRepo {
    private final static String TAG = ApkFileRepo.class.getSimpleName();

    private static final File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

    /**
     * Any create, modify or delete inside the directory, or the directory itself being deleted or
     * moved, triggers a reload; the event kind and path are not inspected.
     */
    private FileObserver apkObserver = new FileObserver(downloadsDir.getAbsolutePath(), FileObserver.MODIFY | FileObserver.CREATE | FileObserver.DELETE | FileObserver.DELETE_SELF | FileObserver.MOVE_SELF) {
        @Override
        public void onEvent(int event, String path) {
            Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onChanged();
            }
        }
    };

    private PackageManager packageManager;
    private AppIconLoader iconLoader;
    private Context context;

    private ExternalStorageReceiver receiver;
    /**
     * The weak reference means this repo never keeps the listener alive, so the caller must hold
     * it strongly or notifications stop. It starts empty so the first addListener registers the
     * receiver.
     */
    private WeakReference<Listener> listenerRef = new WeakReference<>(null);

    public ApkFileRepo(Context context) {
        packageManager = context.getPackageManager();
        receiver = new ExternalStorageReceiver();
        iconLoader = new AppIconLoader(context.getResources());
        this.context = context;
    }

    @Override
    public List<AppInfo> getApps() {
        List<AppInfo> apps = new LinkedList<>();
        // Any failure during the scan is logged, and the entries converted before it are still
        // returned, possibly as an empty list.
        try {
            List<PackageInfo> apks = scanApkFiles(packageManager, downloadsDir);
            Logger.debug(TAG, "apks: %s in %s", apks, downloadsDir);
            if (apks != null) {
                for (PackageInfo packageInfo : apks) {
                    apps.add(toAppInfo(packageManager, packageInfo, packageInfo.applicationInfo.publicSourceDir));
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "getInstalledPackages failed", e);
        }
        return apps;
    }

    private List<PackageInfo> scanApkFiles(PackageManager packageManager, File dir) {
        List<PackageInfo> apks = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.getName().toLowerCase().endsWith(".apk")) {
                    try {
                        // When the archive cannot be parsed the returned info is null, so the next
                        // line throws and the catch skips only that file.
                        PackageInfo packageInfo = packageManager.getPackageArchiveInfo(file.getAbsolutePath(), 0);
                        // Pointing both paths at the archive lets the icon and label be loaded
                        // from the APK file itself.
                        packageInfo.applicationInfo.sourceDir = file.getAbsolutePath();
                        packageInfo.applicationInfo.publicSourceDir = file.getAbsolutePath();
                        apks.add(packageInfo);
                    } catch (Exception e) {
                        Logger.error(TAG, "invalid apk: %s", file);
                    }
                }
            }
        }
        return apks;
    }

    @Override
    public void addListener(Listener listener) {
        // The receiver is registered only when no live listener is held, and register also ignores
        // a second call.
        if (listenerRef.get() == null) {
            receiver.register(context);
        }
        listenerRef = new WeakReference<>(listener);
        apkObserver.startWatching();
    }

    @Override
    public void removeListener(Listener listener) {
        // The argument is not compared with the held listener: any call clears it and stops both
        // notification sources.
        receiver.unregister(context);
        listenerRef = new WeakReference<>(null);
        apkObserver.stopWatching();
    }

    /**
     * Overwrites the info's source paths with sourceDir before the icon and label lookups so that
     * both read from that file. A failed icon falls back to the default activity icon and a failed
     * label falls back to the package name.
     */
    public AppInfo toAppInfo(PackageManager packageManager, PackageInfo packageInfo, String sourceDir) {
        AppInfo appInfo = new AppInfo();
        packageInfo.applicationInfo.sourceDir = sourceDir;
        packageInfo.applicationInfo.publicSourceDir = sourceDir;
        try {
            appInfo.icon = iconLoader.getIcon(packageManager, packageInfo.applicationInfo);
        } catch (Exception e) {
            appInfo.icon = packageManager.getDefaultActivityIcon();
        }
        try {
            appInfo.label = packageManager.getApplicationLabel(packageInfo.applicationInfo);
        } catch (Exception e) {
            appInfo.label = packageInfo.packageName;
        }
        appInfo.sourceDir = sourceDir;
        appInfo.packageInfo = packageInfo;
        appInfo.applicationInfo = packageInfo.applicationInfo;
        return appInfo;
    }

    private class ExternalStorageReceiver extends BroadcastReceiver {

        /**
         * The flag makes register and unregister safe to repeat, and unregisterReceiver is only
         * called while the flag is set.
         */
        private boolean registered;

        public void register(Context context) {
            if (!registered) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE);
                intentFilter.addAction(Intent.ACTION_EXTERNAL_APPLICATIONS_UNAVAILABLE);
                context.registerReceiver(this, intentFilter);
                registered = true;
            }
        }

        public void unregister(Context context) {
            if (registered) {
                context.unregisterReceiver(this);
                registered = false;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Listener listener = listenerRef.get();
            if (listener != null) {
                listener.onChanged();
            }
        }
    }
}
