/*
 * Gets a real clone into the engine for launcher and picker tests. onDevice() builds an APK from a
 * small manifest and registers it with the shadow package manager. serverProcess() saves the
 * current process name, switches to the engine's server name and initialises its service hub;
 * install() chains both with an engine install and waitForClone(). processName is static, so each
 * serverProcess() must be paired with restore(), which switches back to the saved name.
 */
package com.qihoo.safe.clonemaster.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.qihoo.safe.clonemaster.core.EngineTestSupport;
import com.qihoo.safe.clonemaster.core.core.ProcessHelper;
import com.qihoo.safe.clonemaster.core.install.InstallationCallback;
import com.qihoo.safe.clonemaster.core.install.PackageManagerHelper;
import com.qihoo.safe.clonemaster.core.service.ServiceHub;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/** A clone installed through the engine, from an APK made with aapt and also on the device. */
public class Clones {
    /**
     * Default package for onDevice() and waitForClone(); its launcher activity is PACKAGE +
     * ".Main".
     */
    public static final String PACKAGE = "com.example.clone";
    private static String processName;

    public static void install(File dir) throws Exception {
        String apk = onDevice(dir);
        serverProcess();
        // The callbacks are empty: completion is detected by waitForClone(), not by onFinished.
        PackageManagerHelper.getInstance().installPackage(apk, 0, new InstallationCallback.Stub() {
            public void onProgress(String name, int progress) {
            }

            public void onFinished(String name) {
            }

            public void onError(String name, int code) {
            }
        });
        waitForClone();
    }

    /** Puts the app on the device, with an APK made for the purpose; returns the APK's path. */
    public static String onDevice(File dir) throws Exception {
        return onDevice(dir, PACKAGE);
    }

    public static String onDevice(File dir, String packageName) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The APK is always named clone.apk inside dir, so two clones built in one directory would
        // share a file; LauncherCloneTest gives its second clone a folder of its own.
        File apk = EngineTestSupport.buildApk(new File(dir, "clone.apk"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + packageName + "\">"
                    + "<application android:label=\"Clone\"><activity android:name=\".Main\"><intent-filter>"
                    + "<action android:name=\"android.intent.action.MAIN\"/><category android:name=\"android.intent.category.LAUNCHER\"/>"
                    + "</intent-filter></activity></application></manifest>");
        PackageManager pm = context.getPackageManager();
        // Parsing the built archive yields the package name from the manifest and the label
        // "Clone".
        PackageInfo device = pm.getPackageArchiveInfo(apk.getPath(), 0);
        // Both source paths point at the built file, so anything reading the device's copy of the
        // package finds a real APK.
        device.applicationInfo.sourceDir = device.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(pm).installPackage(device);
        // The same MAIN/LAUNCHER activity DeviceApps.install() adds, so launcher-intent queries
        // find the clone on the device.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(pm).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(pm).addIntentFilterForActivity(main, launcher);
        return apk.getPath();
    }

    public static void serverProcess() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The engine's server runs in this one process, under its own process name, until restore().
        processName = ProcessHelper.getProcessName();
        EngineTestSupport.runAsProcess(context.getPackageName() + ".SVR");
        ServiceHub.init(context);
    }

    public static void waitForClone() throws Exception {
        waitForClone(PACKAGE);
    }

    public static void waitForClone(String packageName) throws Exception {
        EngineTestSupport.awaitClone(packageName);
    }

    /** Runs the main looper until the launcher's grid shows the clone's tile beside "Add app". */
    public static void waitForTile(RecyclerView grid) throws Exception {
        // Stops as soon as there are two tiles or after 100 rounds of 50 ms (about 5 s); it does
        // not fail on timeout, so callers assert the count themselves.
        for (int i = 0; i < 100 && grid.getAdapter().getItemCount() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    public static void restore() throws Exception {
        EngineTestSupport.runAsProcess(processName);
    }
}
