package com.qihoo.safe.clonemaster.core.gms;

import android.content.ComponentName;
import android.os.Environment;

/** Recognises Google Play services, its packages and permissions. */
public class GmsChecker {
    public static final String GMS_PACKAGE = "com.google.android.gms";
    private static final String[] GOOGLE_PACKAGES = {GMS_PACKAGE, "com.google.android.gsf", "com.android.vending"};
    private static final String[] GMS_SPECIAL_PERMISSIONS = {
            "com.google.android.c2dm.permission.SEND",
            "com.google.android.providers.gsf.permission.READ_GSERVICES",
            "com.google.android.providers.gsf.permission.WRITE_GSERVICES"};

    /** One of the Google service packages. */
    public static boolean isGooglePackage(String packageName) {
        for (String pkg : GOOGLE_PACKAGES) {
            if (pkg.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /** A Google package, or a name (package or permission) in Google's namespace. */
    public static boolean isGoogle(String name) {
        return name != null && (isGooglePackage(name) || name.startsWith("com.google."));
    }

    /** A permission Google's apps hold that only GMS grants. */
    public static boolean isGmsSpecialPermission(String permission) {
        for (String p : GMS_SPECIAL_PERMISSIONS) {
            if (p.equals(permission)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isGms(ComponentName component) {
        return component != null && GMS_PACKAGE.equals(component.getPackageName());
    }

    /** GMS's own data directories, which its process must not delete. */
    public static String[] getPaths() {
        String data = Environment.getDataDirectory().getPath();
        return new String[]{data + "/data/" + GMS_PACKAGE, data + "/data/com.google.android.gsf"};
    }

    /** The host service class that runs for the given service in this build. */
    public static Class<?> resolveServiceClass(Class<?> serviceClass) {
        return serviceClass;
    }
}
