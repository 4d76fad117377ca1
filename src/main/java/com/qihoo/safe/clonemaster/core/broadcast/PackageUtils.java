/*
 * Helpers for package and component data. getAffinityKey builds a string key from an activity's
 * launch mode and task affinity. intentsMatch and componentInfosEqual compare intents and
 * components field by field, using objectsEqual for null-aware equality. getInstalledPackages asks
 * PackageManager first and, if that throws, rebuilds the list from the output of the "pm list
 * packages" shell command.
 */
package com.qihoo.safe.clonemaster.core.broadcast;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class PackageUtils {

    private static final String TAG = PackageUtils.class.getSimpleName();

    /**
     * A single-instance activity gets a key of its own, such as "_#SI#_pkg/pkg.Main". Any other
     * activity uses its own affinity, then the application's affinity, then the package name.
     */
    public static String getAffinityKey(ActivityInfo info) {
        if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
            return "_#SI#_" + info.packageName + "/" + info.name;
        }
        if (info.taskAffinity == null && info.applicationInfo.taskAffinity == null) {
            return info.packageName;
        }
        return info.taskAffinity != null ? info.taskAffinity : info.applicationInfo.taskAffinity;
    }

    public static boolean intentsMatch(Intent lhs, Intent rhs) {
        // A null on either side counts as a match.
        if (lhs == null || rhs == null) return true;
        if (!objectsEqual(lhs.getAction(), rhs.getAction())) {
            return false;
        }
        if (!objectsEqual(lhs.getData(), rhs.getData())) {
            return false;
        }
        if (!objectsEqual(lhs.getType(), rhs.getType())) {
            return false;
        }
        // A missing package is taken from the component, so an intent with only component "p/.A"
        // passes this check against one with only package "p"; the component check below still
        // tells them apart.
        String lhsPkg = lhs.getPackage();
        if (lhsPkg == null && lhs.getComponent() != null) {
            lhsPkg = lhs.getComponent().getPackageName();
        }
        String rhsPkg = rhs.getPackage();
        if (rhsPkg == null && rhs.getComponent() != null) {
            rhsPkg = rhs.getComponent().getPackageName();
        }
        if (!objectsEqual(lhsPkg, rhsPkg)) {
            return false;
        }
        if (!objectsEqual(lhs.getComponent(), rhs.getComponent())) {
            return false;
        }
        // Categories are compared with equals, so the order does not matter, and two intents
        // without categories are equal.
        if (!objectsEqual(lhs.getCategories(), rhs.getCategories())) {
            return false;
        }
        return true;
    }

    public static boolean componentInfosEqual(ComponentInfo lhs, ComponentInfo rhs) {
        // A null on either side gives false, the opposite of intentsMatch.
        return lhs != null && rhs != null
                && lhs.packageName.equals(rhs.packageName) && lhs.name.equals(rhs.name);
    }

    public static ComponentName toComponentName(ComponentInfo info) {
        return new ComponentName(info.packageName, info.name);
    }

    public static boolean objectsEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    public static List<PackageInfo> getInstalledPackages(PackageManager pm, int flags) {
        try {
            return pm.getInstalledPackages(flags);
        } catch (Exception e) {
            Logger.debug(TAG, "use fallback way to get installed packages");
        }
        List<PackageInfo> packages = new ArrayList<>();
        BufferedReader reader = null;
        Process process = null;
        try {
            process = Runtime.getRuntime().exec("pm list packages");
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String packageName;
            while ((packageName = reader.readLine()) != null) {
                // Each line looks like "package:com.example", and the name is the text after the
                // first colon; a line without a colon is kept whole, since indexOf returns -1.
                packageName = packageName.substring(packageName.indexOf(':') + 1);
                // getPackageInfo throws for a package that is no longer installed; the catch below
                // then ends the loop, and the packages read so far are returned.
                PackageInfo pkgInfo = pm.getPackageInfo(packageName, flags);
                packages.add(pkgInfo);
            }
            // Reached only after the output has been fully read, so the wait cannot block on a
            // full output pipe.
            process.waitFor();
        } catch (Exception e) {
            Logger.error(TAG, "execute PM exception", e);
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e) {
                Logger.error(TAG, "close reader exception", e);
            }
            // destroy also closes the process's other streams.
            if (process != null) {
                process.destroy();
            }
        }
        return packages;
    }
}
