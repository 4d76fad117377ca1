/*
 * Fakes device apps for Robolectric tests and polls for results that arrive off the main thread.
 * install() registers a package and a launcher activity on the shadow package manager, then hands
 * a PACKAGE_ADDED intent to the installed-apps loader through added(). The loader works
 * asynchronously, so callers follow with waitForDeviceApps(), which polls waitFor() until the
 * loader's map keys match the given set exactly.
 */
package com.qihoo.safe.clonemaster.installer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.qihoo.safe.clonemaster.appchooser.apps.InstalledAppsLoader;

import org.robolectric.shadows.ShadowPackageManager;

import java.util.Arrays;
import java.util.HashSet;

import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Apps on the device the tests run on, and waiting for work done off the main thread. */
public class DeviceApps {

    /**
     * sourceDir is a path under the cache directory made from the package name; nothing here
     * writes a file there.
     */
    public static void install(String packageName, String label, int flags) {
        Context context = RuntimeEnvironment.getApplication();
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = packageName;
        app.nonLocalizedLabel = label;
        app.flags = flags;
        app.sourceDir = context.getCacheDir() + "/" + packageName + ".apk";
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = app;
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.installPackage(info);
        // An activity "<package>.Main" with a MAIN/LAUNCHER filter makes the package turn up in
        // launcher-intent queries on the shadow package manager.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, filter);
        added(packageName);
    }

    /** What the system's PACKAGE_ADDED does to the receiver of the device's app list. */
    public static void added(String packageName) {
        InstalledAppsLoader.getInstance().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", packageName, null)));
    }

    /** Waits until the app list of the device has these packages and no others. */
    public static void waitForDeviceApps(final String... packageNames) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Set equality: a leftover extra package keeps the wait going until it fails, just
                // as a missing one does.
                return InstalledAppsLoader.getInstance().getAppsMap().keySet().equals(new HashSet<>(Arrays.asList(packageNames)));
            }
        });
    }

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 100 tries 50 ms apart give about 5 s, matching the failure message; the main looper is
        // idled before each check so results posted to it are delivered first.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not met in 5 s");
    }
}
