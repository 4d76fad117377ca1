/*
 * Opens a cloned app from a shortcut. It reads a target intent from the launching intent and works
 * out the target package. When PackageManagerHelper reports that package installed, it opens a
 * loading screen that carries the target, falling back to ProcessRegistry or the main screen when
 * steps fail. Every path ends in finish(), and any exception in onCreate is logged rather than
 * thrown.
 */
package com.qihoo.safe.clonemaster.core.stub;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.qihoo.safe.clonemaster.core.activity.ProcessRegistry;
import com.qihoo.safe.clonemaster.core.broadcast.InstalledPackageManager;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.core.ActivityThreadHolder;
import com.qihoo.safe.clonemaster.core.install.PackageManagerHelper;

import java.net.URISyntaxException;
import java.util.List;

/**
 * 用于处理快捷方式
 */
public class ShortcutProxyActivity extends Activity {

    private static final String TAG = ShortcutProxyActivity.class.getSimpleName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);


            Intent proxtyIntent = getIntent();


            if (proxtyIntent == null) {
                finish();
                return;
            }


            Intent targetIntent = getTargetIntent();
            if (targetIntent == null) {
                finish();
                return;
            }

            targetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The proxy's extras are copied into the target and its selector is cleared before the
            // package is resolved.
            targetIntent.putExtras(proxtyIntent);
            targetIntent.setSelector(null);


            String packageName = resolvePackageName(targetIntent);
            // A package that cannot be resolved or is not reported installed ends here with
            // finish() and no launch.
            if (isVirtualInstalled(packageName)) {
                launchTarget(targetIntent, packageName);
            }

            finish();
        } catch (Exception e) {
            Logger.error(TAG, "exception", e);
            finish();
        }
    }


    /**
     * Tries up to three routes. If the host PackageManager knows the package, the loading screen
     * starts with its label. A NameNotFoundException falls through to the installed-package store:
     * when a setting exists and PackageManagerHelper returns info, the loading screen starts,
     * while null info starts nothing. Any other exception in the first step starts the target
     * directly through ProcessRegistry. If the second step throws, including when the setting is
     * missing, the main screen opens; if that class is missing, the RuntimeException reaches
     * onCreate's catch.
     */
    protected void launchTarget(Intent targetIntent, String packageName) {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(packageName, 0);
            startLoadingActivity(targetIntent, packageName, getPackageManager().getApplicationLabel(info));
            return;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.debug(TAG, "NameNotFoundException fail to start find package %s", packageName);
        } catch (Exception e) {
            Logger.warn(TAG, "fail to start loading activity.", e);


            ProcessRegistry.INSTANCE.startActivity(targetIntent, null, null, null, 0);
            return;
        }

        try {
            boolean exists = InstalledPackageManager.getInstance(this).getPackageSetting(packageName) != null;
            if (!exists) {
                throw new RuntimeException("invalid package " + packageName);
            }
            ApplicationInfo info0 = PackageManagerHelper.getInstance().getApplicationInfo(packageName, 0);
            if (info0 != null) {
                startLoadingActivity(targetIntent, packageName, getPackageManager().getApplicationLabel(info0));
            }
        } catch (Exception e) {
            Logger.debug(TAG, "need to reinstall " + packageName);
            try {
                Class<?> mainActivityClass = Class.forName("com.qihoo.safe.clonemaster.MainActivity");
                Intent intent = new Intent(this, mainActivityClass);
                startActivity(intent);
            } catch (ClassNotFoundException ce) {
                throw new RuntimeException("can't found main activity");
            }
        }
    }

    /**
     * LoadingActivity is looked up by name at run time. If the class is absent, the target starts
     * directly through ProcessRegistry with request code 0.
     */
    private void startLoadingActivity(Intent targetIntent, String packageName, CharSequence label) {
        try {
            Class<?> loadingIntentClass = Class.forName("com.qihoo.safe.clonemaster.LoadingActivity");
            Intent intent = new Intent(this, loadingIntentClass);
            intent.putExtra("com.qihoo.safe.clonemaster.core.EXTRA_TARGET_INTENT", targetIntent);
            intent.putExtra("com.qihoo.safe.clonemaster.core.EXTRA_USER_ID", ActivityThreadHolder.getDefault());
            intent.putExtra("com.qihoo.safe.clonemaster.core.EXTRA_PACKAGE", packageName);
            // Example: a null or empty label for package "a.b" is replaced by "a.b".
            if (label == null || label.length() == 0) {
                label = packageName;
            }
            intent.putExtra("com.qihoo.safe.clonemaster.core.EXTRA_PACKAGE_LABEL", label);
            intent.putExtra("com.qihoo.safe.clonemaster.core.LAUNCHED_FROM", "shortcut");
            startActivity(intent);
        } catch (ClassNotFoundException e) {
            Logger.warn(TAG, "fail to start loading activity.", e);
            ProcessRegistry.INSTANCE.startActivity(targetIntent, null, null, null, 0);
        }
    }


    private boolean isVirtualInstalled(String packageName) {
        try {
            // A null name, or any exception from PackageManagerHelper, counts as not installed.
            return packageName != null && PackageManagerHelper.getInstance().isInstalled(packageName);
        } catch (Exception err) {
        }
        return false;
    }

    private String resolvePackageName(Intent targetIntent) {
        String packageName;
        // An explicit component's package wins. Otherwise the first match from the
        // PackageManagerHelper query is used, and no match gives null.
        if (targetIntent.getComponent() != null && targetIntent.getComponent().getPackageName() != null) {
            packageName = targetIntent.getComponent().getPackageName();
        } else {
            List<ResolveInfo> resolveInfos = PackageManagerHelper.getInstance().queryIntentActivities(targetIntent, null, 0);
            ResolveInfo resolveInfo = null;
            if (resolveInfos.size() > 0) {
                resolveInfo = resolveInfos.get(0);
            }

            if (resolveInfo != null) {
                packageName = resolveInfo.activityInfo.packageName;
            } else {
                packageName = null;
            }
        }
        return packageName;
    }

    /**
     * The URI string takes precedence over the parcelable extra. When EXTRA_TARGET_INTENT_URI is
     * present, its parse result is returned, and a URISyntaxException yields null even if
     * EXTRA_TARGET_INTENT is set. Any other exception also yields null.
     */
    private Intent getTargetIntent() {
        Intent proxyIntent = getIntent();
        if (proxyIntent != null) {
            try {
                Intent targetIntent = proxyIntent.getParcelableExtra("com.qihoo.safe.clonemaster.core.EXTRA_TARGET_INTENT");
                String targetIntentUri = proxyIntent.getStringExtra("com.qihoo.safe.clonemaster.core.EXTRA_TARGET_INTENT_URI");
                if (targetIntentUri != null) {
                    try {
                        return Intent.parseUri(targetIntentUri, 0);
                    } catch (URISyntaxException e) {
                    }
                } else if (targetIntent != null) {
                    return targetIntent;
                }
            } catch (Exception e) {
            }
        }
        return null;
    }
}
