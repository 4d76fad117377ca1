package com.qihoo.safe.clonemaster.core.broadcast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Permissions a clone is answered about without asking the system: the listed ones (isGranted) are
 * granted, as the host holds them for its clones; the blacklisted ones are always denied.
 */
public class PermissionBlacklist {
    private static final Set<String> granted = new HashSet<>(Arrays.asList(
            "com.android.launcher.permission.INSTALL_SHORTCUT",
            "com.android.launcher.permission.UNINSTALL_SHORTCUT",
            "com.google.android.c2dm.permission.RECEIVE"));
    private static final Set<String> blacklisted = new HashSet<>(Arrays.asList(
            "android.permission.INSTALL_PACKAGES",
            "android.permission.DELETE_PACKAGES"));

    /** A permission granted to every clone. */
    public static boolean isGranted(String permission) {
        return granted.contains(permission);
    }

    /** A permission denied to every clone. */
    public static boolean isBlacklisted(String permission) {
        return blacklisted.contains(permission);
    }
}
