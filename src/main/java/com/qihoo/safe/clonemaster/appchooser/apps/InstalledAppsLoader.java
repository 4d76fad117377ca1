/*
 * Keeps a map from package name to AppInfo for every launchable installed app, leaving out this
 * app and the packages listed in two string-array resources. A singleton owns one worker thread.
 * init must run before any load, because it sets the context and package manager, reads the
 * exclusion lists, queues the first load and registers for package add, change and remove
 * broadcasts. Each such broadcast queues a full reload on the same thread. Readers get copies
 * taken under the map's lock, so they may see an empty map before the first load finishes.
 */
package com.qihoo.safe.clonemaster.appchooser.apps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.HandlerThread;

import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.appchooser.AppInfo;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class InstalledAppsLoader extends BroadcastReceiver {
    private static final String TAG = InstalledAppsLoader.class.getSimpleName();
    /**
     * Matches every activity shown in a launcher, so loadApps lists only apps that have a launcher
     * entry.
     */
    private static final Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
    static {
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private static InstalledAppsLoader instance;

    private Context context;
    private PackageManager packageManager;

    private final Set<String> gmsPackages = new HashSet<>();
    /**
     * Both sets are filled from resources in init; loadApps skips any package found in either one.
     */
    private final Set<String> filterPackages = new HashSet<>();

    private HandlerThread workerThread;
    /**
     * All loads and posted tasks run here one at a time in queue order; apps is guarded by
     * synchronizing on the map itself.
     */
    private Handler handler;
    private Map<String, AppInfo> apps;

    private InstalledAppsLoader() {
        workerThread = new HandlerThread("system_apps_loader");
        workerThread.start();
        handler = new Handler(workerThread.getLooper());
        apps = new HashMap<>();
    }

    public static InstalledAppsLoader getInstance() {
        if (instance == null) {
            instance = new InstalledAppsLoader();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        packageManager = this.context.getPackageManager();
        gmsPackages.addAll(Arrays.asList(context.getResources().getStringArray(
            R.array.gms_packages)));
        filterPackages.addAll(Arrays.asList(context.getResources().getStringArray(R.array.filter_packages)));
        handler.post(new Runnable() {
            @Override
            public void run() {
                // This first load holds the lock for its whole run, so a getApps call made
                // meanwhile blocks until it ends, unlike the reloads in onReceive.
                synchronized (apps) {
                    Map<String, AppInfo> systemApps = loadApps();
                    apps.putAll(systemApps);
                }
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        this.context.registerReceiver(this, filter);
    }

    private Map<String, AppInfo> loadApps() {
        Map<String, AppInfo> systemApps = new HashMap<>();
        List<ResolveInfo> launcherApps = packageManager.queryIntentActivities(launcherIntent, 0);
        // A set, because one package may expose several launcher activities; two entries for the
        // same package yield one AppInfo.
        Set<String> allPackages = new HashSet<>();

        for (ResolveInfo info : launcherApps) {
            if (!isSelf(info.activityInfo.packageName)
                    && !isGmsPackage(info.activityInfo.packageName)
                    && !isFilteredPackage(info.activityInfo.packageName)) {
                allPackages.add(info.activityInfo.packageName);
            }
        }

        for (String packageName : allPackages) {
            try {
                // A package uninstalled between the query and this call throws; it is logged and
                // left out of the result.
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
                systemApps.put(packageName, buildAppItem(packageInfo));
            } catch (Exception e) {
                Logger.error(TAG, "getInstalledPackages failed", e);
            }
        }
        return systemApps;
    }

    private boolean isSelf(String packageName) {
        return context.getPackageName().equals(packageName);
    }

    private boolean isGmsPackage(String packageName) {
        return gmsPackages.contains(packageName);
    }

    private boolean isFilteredPackage(String packageName) {
        return filterPackages.contains(packageName);
    }

    private AppInfo buildAppItem(PackageInfo packageInfo) {
        AppInfo info = new AppInfo();
        // Goes through IconCache, so reloads reuse icons already loaded for the same package name.
        info.icon = IconCache.getInstance().getIcon(context, packageInfo.applicationInfo);
        try {
            info.label = packageManager.getApplicationLabel(packageInfo.applicationInfo);
        } catch (Exception e) {
            // Falls back to the package name when the label can't be read.
            info.label = packageInfo.packageName;
        }
        info.packageInfo = packageInfo;
        info.applicationInfo = packageInfo.applicationInfo;
        info.sourceDir = packageInfo.applicationInfo.sourceDir;
        return info;
    }

    /** Runs the task on the loader's thread, after the loads already queued there. */
    public void post(Runnable task) {
        handler.post(task);
    }

    public List<AppInfo> getApps() {
        synchronized (apps) {
            // A copy made under the lock, so callers can iterate it while a reload replaces the
            // map.
            return new ArrayList<AppInfo>(apps.values());
        }
    }

    public Map<String, AppInfo> getAppsMap() {
        synchronized (apps) {
            return new HashMap<>(apps);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)
                || Intent.ACTION_PACKAGE_CHANGED.equals(action)
                || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            // The event's package is not inspected; any add, change or remove reloads the whole
            // list.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Built outside the lock, so readers are blocked only during the
                    // clear-and-fill, not during the package queries.
                    Map<String, AppInfo> systemApps = loadApps();
                    synchronized (apps) {
                        apps.clear();
                        apps.putAll(systemApps);
                    }
                }
            });
        }
    }
}
