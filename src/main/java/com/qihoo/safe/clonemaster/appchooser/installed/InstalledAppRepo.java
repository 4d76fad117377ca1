/*
 * Builds the list of apps from installed packages or, in plugin mode, from plugin packages merged
 * with installed ones, dropping packages named in the gms_packages array. toAppInfo turns each
 * package into an AppInfo with a scaled icon, a label and the 64-bit-only flag from
 * InstalledPackageManager. PackageChangeReceiver is registered by addListener and unregistered by
 * removeListener. It turns package added or removed broadcasts into onChanged calls on the weakly
 * held listener, and installing broadcasts into PendingInstall and InstallProgress events on the
 * default EventBus.
 */
package com.qihoo.safe.clonemaster.appchooser.installed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.appchooser.AppIconLoader;
import com.qihoo.safe.clonemaster.appchooser.AppInfo;
import com.qihoo.safe.clonemaster.appchooser.AppRepo;
import com.qihoo.safe.clonemaster.install.PendingInstall;
import com.qihoo.safe.clonemaster.install.InstallProgress;
import com.qihoo.safe.clonemaster.core.broadcast.BroadcastRedirector;
import com.qihoo.safe.clonemaster.core.broadcast.InstalledPackageManager;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.install.PackageManagerHelper;

import org.greenrobot.eventbus.EventBus;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class InstalledAppRepo implements AppRepo {
    private final static String TAG = InstalledAppRepo.class.getSimpleName();

    private static final Intent LAUNCHER_INTENT = new Intent(Intent.ACTION_MAIN);
    static {
        LAUNCHER_INTENT.addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private final Set<String> gmsPackages = new HashSet<>();
    private PackageManager packageManager;
    private AppIconLoader iconLoader;
    private Context context;

    private PackageChangeReceiver receiver;
    /**
     * This is fixed at construction and chooses which listing getApps returns; the one-argument
     * constructor used by RepoFactory leaves it false.
     */
    private boolean pluginMode = false;

    private WeakReference<Listener> listenerRef = new WeakReference<>(null);

    private PackageManagerHelper pluginManager = PackageManagerHelper.getInstance();

    public InstalledAppRepo(Context context) {
        this(context, false);
    }

    public InstalledAppRepo(Context context, boolean pluginMode) {
        packageManager = context.getPackageManager();
        receiver = new PackageChangeReceiver();
        iconLoader = new AppIconLoader(context.getResources());
        this.pluginMode = pluginMode;
        this.context = context;
        gmsPackages.addAll(Arrays.asList(context.getResources().getStringArray(R.array.gms_packages)));
    }

    private boolean isGmsPackage(String packageName) {
        return gmsPackages.contains(packageName);
    }

    private List<AppInfo> getPluginApps() {
        List<AppInfo> appInfos = new LinkedList<>();
        try {
            // Installed packages whose names are not already present are appended to this list. A
            // package reported by both sources is therefore kept once, from the plugin side:
            // plugins [a, b] and installed [b, c] give [a, b, c].
            List<PackageInfo> plugins = pluginManager.getPluginPackages(0);

            // avoid duplications
            List<PackageInfo> installedPackages = pluginManager.getInstalledPackages(0);
            for (PackageInfo installed : installedPackages) {
                boolean contains = false;
                for (PackageInfo plugin : plugins) {
                    if (installed.packageName.equals(plugin.packageName)) {
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    plugins.add(installed);
                }
            }

            Logger.debug(TAG, "plugins: %s", plugins);
            if (plugins != null) {
                for (PackageInfo pluginInfo : plugins) {
                    // Filtering happens after the merge, so a gms package is dropped whichever
                    // source reported it.
                    if (!isGmsPackage(pluginInfo.packageName)) {
                        appInfos.add(toAppInfo(packageManager, pluginInfo, pluginInfo.applicationInfo.publicSourceDir));
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "exception", e);
        }
        return appInfos;
    }

    private List<AppInfo> getInstalledApps() {
        List<AppInfo> appInfos = new LinkedList<>();
        // Package names are collected into a set first, because one package can own several
        // launcher activities but must appear once.
        List<ResolveInfo> launcherApps = pluginManager.queryIntentActivities(LAUNCHER_INTENT, null, PackageManager.GET_META_DATA);
        if (launcherApps != null) {
            Set<String> packageNames = new HashSet<>();
            for (ResolveInfo info : launcherApps) {
                if (!isGmsPackage(info.activityInfo.packageName)) {
                    packageNames.add(info.activityInfo.packageName);
                }
            }
            // Set iteration order is unspecified, so launcher apps come out in no fixed order; a
            // failed lookup skips only that package.
            for (String pkg: packageNames) {
                try {
                    PackageInfo packageInfo = pluginManager.getPackageInfo(pkg, 0);
                    appInfos.add(toAppInfo(packageManager, packageInfo, packageInfo.applicationInfo.publicSourceDir));
                } catch (Exception e) {
                    Logger.error(TAG, "getPackageInfo exception", e);
                }
            }
            // Installed packages without a launcher activity are appended after the launcher ones.
            // Any name already collected is skipped, including one whose lookup above failed.
            List<PackageInfo> packageInfos = pluginManager.getInstalledPackages(0);
            for (PackageInfo info: packageInfos) {
                if (!isGmsPackage(info.packageName) && !packageNames.contains(info.packageName)) {
                    try {
                        appInfos.add(toAppInfo(packageManager, info, info.applicationInfo.publicSourceDir));
                    } catch (Exception e) {
                        Logger.error(TAG, "getPackageInfo exception", e);
                    }
                }
            }
        }
        return appInfos;
    }

    @Override
    public List<AppInfo> getApps() {
        return pluginMode ? getPluginApps() : getInstalledApps();
    }

    @Override
    public void addListener(Listener listener) {
        // Registers only when no live listener is held. If the old listener was collected,
        // register is reached again and its flag turns the call into a logged no-op.
        if (listenerRef.get() == null) {
            receiver.register(context);
        }
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void removeListener(Listener listener) {
        // The argument is ignored: any call unregisters the receiver and clears the held listener.
        receiver.unregister(context);
        listenerRef = new WeakReference<>(null);
    }

    /**
     * Overwrites the given PackageInfo's source paths with sourceDir, so callers passing
     * publicSourceDir also set sourceDir to it. A failed icon falls back to the default activity
     * icon and a failed label to the package name.
     */
    private AppInfo toAppInfo(PackageManager packageManager, PackageInfo packageInfo, String sourceDir) {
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

        InstalledPackageManager.PackageSetting packageSetting = InstalledPackageManager.getInstance(context).getPackageSetting(packageInfo.packageName);
        // A package with no setting in InstalledPackageManager is reported as not 64-bit-only.
        appInfo.bits64Only = packageSetting != null && packageSetting.bits64Only;
        return appInfo;
    }

    private class PackageChangeReceiver extends BroadcastReceiver {

        private boolean registered = false;

        private void register(Context context) {
            if (registered) {
                Logger.warn(TAG, "register but already registered");
                return;
            }
            Logger.debug(TAG, "register");
            IntentFilter intentFilter = new IntentFilter();
            // Actions are matched in the form returned by BroadcastRedirector.toCloneAction, and
            // onReceive compares against the same calls.
            intentFilter.addAction(BroadcastRedirector.toCloneAction(Intent.ACTION_PACKAGE_ADDED));
            intentFilter.addAction(BroadcastRedirector.toCloneAction(Intent.ACTION_PACKAGE_REMOVED));
            intentFilter.addAction("__CloneMaster__.com.qihoo.safe.clonemaster.core.ACTION_PACKAGE_INSTALLING");
            // Because the filter has a data scheme, every matching intent, the installing one
            // included, must carry a package: data URI.
            intentFilter.addDataScheme("package");
            context.registerReceiver(this, intentFilter);
            registered = true;
        }

        private void unregister(Context context) {
            try {
                if (registered) {
                    Logger.debug(TAG, "unregister");
                    context.unregisterReceiver(this);
                    registered = false;
                } else {
                    Logger.warn(TAG, "unregister but never registered");
                }
            } catch (Exception ignored) {
                registered = false;
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(TAG, "onReceive: %s", intent);
            if (intent.getAction().equals(BroadcastRedirector.toCloneAction(Intent.ACTION_PACKAGE_ADDED)) || intent.getAction().equals(BroadcastRedirector.toCloneAction(Intent.ACTION_PACKAGE_REMOVED))) {
                Listener listener = listenerRef.get();
                if (listener != null) {
                    listener.onChanged();
                }
            } else if ("__CloneMaster__.com.qihoo.safe.clonemaster.core.ACTION_PACKAGE_INSTALLING".equals(intent.getAction())) {
                String pkg = intent.getStringExtra("com.qihoo.safe.clonemaster.core.EXTRA_PACKAGE");
                // A missing progress extra counts as 0, which is treated as the start of an
                // install.
                int progress = intent.getIntExtra("com.qihoo.safe.clonemaster.core.EXTRA_PROGRESS", 0);

                // At progress 0 the package is looked up in the system package manager, then
                // through PackageManagerHelper. Its AppInfo is then posted as PendingInstall
                // before the progress event.
                if (progress == 0) {
                    PackageInfo packageInfo = null;
                    try {
                        packageInfo = packageManager.getPackageInfo(pkg, 0);
                    } catch (PackageManager.NameNotFoundException ignored) {}

                    if (packageInfo == null) {
                        packageInfo = PackageManagerHelper.getInstance().getPackageInfo(pkg, 0);
                    }
                    if (packageInfo == null) {
                        Logger.warn(TAG, "BeginInstall invalid package name %s", pkg);
                        // If neither lookup finds the package, nothing is posted, not even the
                        // InstallProgress event for 0.
                        return;
                    }

                    AppInfo appInfo = toAppInfo(packageManager, packageInfo, packageInfo.applicationInfo.publicSourceDir);
                    EventBus.getDefault().post(new PendingInstall(appInfo, pkg));
                }

                // This is posted for every progress value, so a subscriber sees progress 0 right
                // after the PendingInstall for the same package.
                EventBus.getDefault().post(new InstallProgress(pkg, progress));
            }
        }
    }
}
