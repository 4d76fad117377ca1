/*
 * Couples an AppInfo with a package name held as a separate field; both are public and mutable.
 */
package com.qihoo.safe.clonemaster.install;

import com.qihoo.safe.clonemaster.appchooser.AppInfo;

public class PendingInstall {
    public AppInfo app;
    public String packageName;

    public PendingInstall(AppInfo app, String packageName) {
        this.packageName = packageName;
        this.app = app;
    }
}
