/*
 * Works out which extra packages the apps chosen for installation need, then installs those extra
 * packages first and the chosen apps after. doInBackground takes the chosen list as params[0] and
 * matches each app's current PackageInfo against every AppFilter to build a set of dependency
 * package names. It then picks from InstalledAppsLoader's app list every app whose name is in that
 * set, that is not already chosen, and that PackageManagerHelper does not report as installed.
 * onPostExecute sorts both lists, calls installApk for each item, and hands the results to the
 * callback. Each install reports to the listener and to AppAnalytics.
 */
package com.qihoo.safe.clonemaster.installer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.qihoo.safe.clonemaster.analytics.AppAnalytics;
import com.qihoo.safe.clonemaster.appchooser.AppInfo;
import com.qihoo.safe.clonemaster.appchooser.apps.AppFilter;
import com.qihoo.safe.clonemaster.appchooser.apps.InstalledAppsLoader;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.install.InstallationCallback;
import com.qihoo.safe.clonemaster.core.install.PackageManagerHelper;
import com.qihoo.safe.clonemaster.util.AppComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ApkInstallTask extends AsyncTask<Object, Void, Object> {

    /**
     * Called once at the end of onPostExecute, after installPackage has been called for every
     * item. The first argument holds the chosen apps that matched at least one filter; the second
     * holds the sorted extra packages.
     */
    public interface InstallResultCallback {
        void onResult(List<AppInfo> appsWithDependencies, List<AppInfo> dependentApps);
    }

    private Context context;
    private InstallationCallback installListener;
    private InstallResultCallback resultCallback;
    private static final String TAG = ApkInstallTask.class.getSimpleName();
    /**
     * Filled on the background thread and read in onPostExecute. An AsyncTask instance can run
     * only once, so the list holds a single run's matches.
     */
    private List<AppInfo> appsWithDependencies = new ArrayList<AppInfo>();

    /**
     * AsyncTask passes one result object from doInBackground to onPostExecute, so this holds both
     * lists together.
     */
    private static class LoadResult {
        List<AppInfo> installItems;
        List<AppInfo> dependentItems;
    }

    public ApkInstallTask(Context context, InstallationCallback listener, InstallResultCallback resultCallback) {
        this.context = context;
        this.installListener = listener;
        this.resultCallback = resultCallback;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // params[0] must be a List of AppInfo. The raw cast is unchecked, so a wrong element type
        // fails only when an item is read.
        List<AppInfo> installItems = (List)params[0];
        List<AppFilter> filters = AppFilter.getFilters();
        // Because this is a set, a package named by several filters or several apps is queued
        // once.
        Set<String> dependencies = new HashSet<String>();

        List<AppInfo> dependentItems = new ArrayList<AppInfo>();
        for (AppInfo item : installItems) {
            PackageInfo packageInfo;
            String packageName = item.packageInfo.packageName;

            try {
                try {
                    // Reads the package's current state from the system. A name the system does
                    // not know is logged and skipped, and it adds no dependencies.
                    packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                } catch (PackageManager.NameNotFoundException e) {
                    Logger.warn(TAG, "getDependencyList() name not found exception: " + packageName, e);
                    continue;
                }

                boolean foundDependencies = false;
                // Every filter is tried, so an app matching two filters whose package lists are
                // {a} and {b} adds both a and b.
                for (AppFilter filter : filters) {
                    if (filter.matches(packageInfo)) {
                        dependencies.addAll(filter.getPackageNames());
                        foundDependencies = true;
                    }
                }

                // The app is added once, however many filters matched.
                if (foundDependencies)
                    appsWithDependencies.add(item);
            } catch (Exception e) {
                // Any other failure skips only this app. Names that earlier filters already added
                // to the set stay there.
                Logger.warn(TAG, "getDependencyList() exception: " + packageName, e);
            }
        }

        for (AppInfo item : InstalledAppsLoader.getInstance().getApps()) {
            String packageName = item.packageInfo.packageName;
            // Example: with dependencies {x}, an app x that the user also chose, or that is
            // already installed, is left out, so it is never installed twice.
            if (dependencies.contains(packageName)
                    && !installItems.contains(item)
                    && !PackageManagerHelper.getInstance().isPackageInstalled(packageName)) {
                dependentItems.add(item);
            }
        }

        LoadResult result = new LoadResult();
        result.installItems = installItems;
        result.dependentItems = dependentItems;

        return result;
    }

    @Override
    protected void onPostExecute(Object loadResult) {
        LoadResult result = (LoadResult)loadResult;
        List<AppInfo> dependentItems = result.dependentItems;
        // The sort is done in place, so the callback receives the sorted list. Extra packages are
        // requested before the apps that depend on them.
        Collections.sort(dependentItems, AppComparator.comparator);
        for (AppInfo item : dependentItems) {
            installApk(new File(item.sourceDir), AppAnalytics.InstallSource.DependentPackage);
        }
        List<AppInfo> installItems = result.installItems;
        // This sorts the caller's own list from params[0] in place.
        Collections.sort(installItems, AppComparator.comparator);
        for (AppInfo item : installItems) {
            installApk(new File(item.sourceDir), item.installSource);
        }
        if (resultCallback != null)
            resultCallback.onResult(appsWithDependencies, dependentItems);
    }

    private void installApk(File file, final AppAnalytics.InstallSource source) {
        Logger.debug(TAG, "installApk: %s", file);
        // The anonymous stub forwards each event to installListener when one is set. It also
        // records the event in AppAnalytics under the source captured from the caller.
        PackageManagerHelper.getInstance().installPackage(file.getPath(), 0, new InstallationCallback.Stub() {

            @Override
            public void onProgress(String packageName, int progress) throws RemoteException {
                if (installListener != null)
                    installListener.onProgress(packageName, progress);

                // This runs on every progress report, not only on the first one.
                AppAnalytics.INSTANCE.markInstallStart(packageName);
            }

            @Override
            public void onFinished(String packageName) throws RemoteException {
                Logger.debug(TAG, "onFinished (%s)", packageName);
                if (installListener != null)
                    installListener.onFinished(packageName);
                AppAnalytics.INSTANCE.onAppInstalled(packageName, source);
            }

            @Override
            public void onError(String packageName, int errorCode) throws RemoteException {
                Logger.debug(TAG, "onFailed (%s): %d", packageName, errorCode);
                if (installListener != null)
                    installListener.onError(packageName, errorCode);
                AppAnalytics.INSTANCE.onAppInstallFailed(packageName, source);
            }
        });
    }
}
