/*
 * Turns package records into one-line log text; the PackageInfo form ends with the ApplicationInfo
 * form of its applicationInfo.
 */
package com.qihoo.safe.clonemaster.core.broadcast;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

/** One-line descriptions of package facts, for logs. */
public class InfoFormatter {
    public static String format(PackageInfo info) {
        // A null record, or a null applicationInfo inside one, prints as null rather than failing.
        return info == null ? "null" : info.packageName + " " + info.versionName + " (" + info.versionCode + ") "
                + format(info.applicationInfo);
    }

    public static String format(ApplicationInfo info) {
        return info == null ? "null" : info.packageName + " uid=" + info.uid + " flags=0x"
                + Integer.toHexString(info.flags) + " enabled=" + info.enabled + " dir=" + info.sourceDir;
    }
}
