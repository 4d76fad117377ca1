/*
 * Picks an AppRepo by integer mode: 1 gives APK files in downloads, 2 gives installed apps, and
 * any value other than 0, 1 or 2 throws.
 */
package com.qihoo.safe.clonemaster.appchooser;

import android.content.Context;

import com.qihoo.safe.clonemaster.appchooser.apps.AppListProvider;
import com.qihoo.safe.clonemaster.appchooser.installed.InstalledAppRepo;
import com.qihoo.safe.clonemaster.appchooser.apk.ApkFileRepo;

public class RepoFactory {

    public static AppRepo create(Context appContext, int mode) {
        // The repositories keep this context to register receivers, so they get the application
        // context rather than whatever the caller passed.
        appContext = appContext.getApplicationContext();
        switch (mode) {
            case 0:
                return new AppListProvider(appContext);
            case 1:
                return new ApkFileRepo(appContext);
            case 2:
                return new InstalledAppRepo(appContext);
            default:
                throw new RuntimeException("Illegal repo: " + mode);
        }
    }

}
