package com.qihoo.safe.clonemaster.core.gms.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/** Version facts of the installed packages. */
public class GmsHelper {
    /** "versionName (versionCode)" of the app of context, or "" when it cannot be read. */
    public static String getApkVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName + " (" + info.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
