/*
 * Loads XML resources declared in a service's meta-data from the installed package's own APK
 * rather than from the host's resources. getXml turns the meta-data entry into a resource id. It
 * then asks getResources for a Resources object built on a fresh AssetManager pointed at that APK,
 * which reuses the host's display metrics and configuration. A new AssetManager is built on every
 * call and nothing is cached.
 */
package com.qihoo.safe.clonemaster.core.account;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import com.qihoo.safe.clonemaster.core.broadcast.InstalledPackageManager;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;

import java.io.File;

import mirror.android.content.res.AssetManagerMirror;

/**
 * 加载插件的资源
 */
class PluginResourceLoader implements ResourceResolver {
    private static final String TAG = PluginResourceLoader.class.getSimpleName();

    @Override
    public XmlResourceParser getXml(Context context, ServiceInfo service, String resName) {
        Bundle meta = service.metaData;
        if (meta != null) {
            int resId = meta.getInt(resName);
            // Bundle.getInt yields 0 for a missing key, so 0 means no resource was declared under
            // resName.
            if (resId != 0) {
                try {
                    Resources res = getResources(context, service.applicationInfo);
                    if (res != null) {
                        return res.getXml(resId);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "exception", e);
                }
            }
        }
        return null;
    }

    @Override
    public Resources getResources(Context context, ApplicationInfo info) throws Exception {
        // Returns null instead of throwing when InstalledPackageManager does not know the package
        // or its APK file no longer exists.
        InstalledPackageManager.PackageSetting ps = InstalledPackageManager.getInstance(context).getPackageSetting(info.packageName);
        if (ps == null) {
            Logger.error(TAG, "getResources but not plugin package: %s", info.packageName);
            return null;
        }
        File apkFile = new File(ps.apkFile);
        if (!apkFile.exists()) {
            Logger.error(TAG, "getResources but no apk: %s, %s", info.packageName, ps.apkFile);
            return null;
        }

        AssetManager asset = AssetManagerMirror.ctor.newInstance();
        AssetManagerMirror.addAssetPath.call(asset, apkFile.getPath());
        Resources hostResources = context.getResources();
        return new Resources(asset, hostResources.getDisplayMetrics(), hostResources.getConfiguration());
    }
}
