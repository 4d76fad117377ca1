package com.qihoo.safe.clonemaster.core.install;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.core.ProcessHelper;

import java.util.List;

/**
 * Finds the class loader of the clone an intent is meant for, so that its extras, which may hold
 * the clone's own Parcelable classes, can be read. A clone's loader is known only in a process
 * where that clone's Application has been created; elsewhere the answer is null.
 */
public class IntentClassLoaders {
    private static final String TAG = IntentClassLoaders.class.getSimpleName();

    /** The clone's Application in this process, or null. */
    public static Context getPluginContext(String packageName) {
        if (packageName == null) {
            return null;
        }
        try {
            return ProcessHelper.getApplication(packageName);
        } catch (Exception e) {
            Logger.error(TAG, "getPluginContext exception: " + packageName, e);
            return null;
        }
    }

    public static Context getContext(String packageName) {
        return getPluginContext(packageName);
    }

    public static ClassLoader getClassLoader(String packageName) {
        Context context = getPluginContext(packageName);
        return context != null ? context.getClassLoader() : null;
    }

    /** By the intent's component, else by its package. */
    public static ClassLoader getClassLoader(Intent intent) {
        ComponentName component = intent.getComponent();
        return getClassLoader(component != null ? component.getPackageName() : intent.getPackage());
    }

    public static ClassLoader loaderForActivity(Intent intent) {
        ActivityInfo info = PackageManagerHelper.getInstance().resolveActivityInfo(intent, 0);
        return info != null ? getClassLoader(info.packageName) : getClassLoader(intent);
    }

    public static ClassLoader loaderForService(Intent intent) {
        ServiceInfo info = PackageManagerHelper.getInstance().resolveServiceInfo(intent, 0);
        return info != null ? getClassLoader(info.packageName) : getClassLoader(intent);
    }

    public static ClassLoader loaderForReceiver(Intent intent) {
        List<ResolveInfo> receivers = PackageManagerHelper.getInstance().queryIntentReceivers(intent, null, 0);
        return !receivers.isEmpty() ? getClassLoader(receivers.get(0).activityInfo.packageName) : getClassLoader(intent);
    }
}
