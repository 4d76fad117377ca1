package com.qihoo.safe.clonemaster.core.install;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;

import com.qihoo.safe.clonemaster.core.EngineTestSupport;
import com.qihoo.safe.clonemaster.core.broadcast.BroadcastRedirector;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Builds small APKs with aapt from a manifest, and waits for installs, for the install tests. */
final class TestApks {
    private static int count;

    /**
     * A new package name for each test: the engine's registry lives as long as the test JVM, so
     * tests do not share a clone.
     */
    static String newPackageName() {
        return "com.example.clone" + (++count);
    }

    /** The device knows the package, with its APK at apk, as an app installed on it. */
    static void onDevice(Context context, String packageName, File apk) {
        onDevice(context, packageName, apk, null);
    }

    static void onDevice(Context context, String packageName, File apk, String sharedUserId) {
        PackageInfo device = new PackageInfo();
        device.packageName = packageName;
        device.sharedUserId = sharedUserId;
        device.applicationInfo = new ApplicationInfo();
        device.applicationInfo.packageName = packageName;
        device.applicationInfo.sourceDir = apk.getPath();
        shadowOf(context.getPackageManager()).installPackage(device);
    }

    /** Clones the APK through PackageManagerHelper and waits for the result. */
    static int install(File apk, int flags) throws Exception {
        Callback callback = new Callback();
        int queued = PackageManagerHelper.getInstance().installPackage(apk.getPath(), flags, callback);
        return queued == 1 ? callback.await() : queued;
    }

    static List<String> names(List<PackageInfo> packages) {
        List<String> names = new ArrayList<>();
        for (PackageInfo info : packages) {
            names.add(info.packageName);
        }
        return names;
    }

    /** The test clone: a launcher activity, a service, a receiver and a provider, each with a filter. */
    static File cloneApk(File dir, String packageName, String extra) throws Exception {
        return EngineTestSupport.buildApk(File.createTempFile("clone", ".apk", dir), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + packageName + "\" android:versionCode=\"3\" android:versionName=\"1.2\" " + extra + ">"
                + "<uses-permission android:name=\"android.permission.INTERNET\"/>"
                + "<permission android:name=\"" + packageName + ".permission.SYNC\" android:permissionGroup=\"" + packageName + ".group\"/>"
                + "<permission-group android:name=\"" + packageName + ".group\"/>"
                + "<application android:label=\"Clone\">"
                + "<activity android:name=\".MainActivity\"><intent-filter><action android:name=\"android.intent.action.MAIN\"/>"
                + "<category android:name=\"android.intent.category.LAUNCHER\"/></intent-filter></activity>"
                + "<activity android:name=\".ShareActivity\"><intent-filter android:priority=\"5\"><action android:name=\"" + packageName + ".SYNC\"/>"
                + "<category android:name=\"android.intent.category.DEFAULT\"/></intent-filter></activity>"
                + "<service android:name=\".SyncService\"><intent-filter><action android:name=\"" + packageName + ".SYNC\"/></intent-filter></service>"
                + "<receiver android:name=\".BootReceiver\"><intent-filter><action android:name=\"android.intent.action.BOOT_COMPLETED\"/></intent-filter></receiver>"
                + "<provider android:name=\".DataProvider\" android:authorities=\"" + packageName + ".data;" + packageName + ".more\"/>"
                + "</application></manifest>");
    }

    /** Adds a native library, lib/<this device's first ABI>/name, to the APK with aapt. */
    static void addNativeLib(File apk, String name) throws Exception {
        String entry = "lib/" + Build.SUPPORTED_ABIS[0] + "/" + name;
        File lib = new File(apk.getParentFile(), entry);
        lib.getParentFile().mkdirs();
        Files.write(lib.toPath(), new byte[]{0x7f, 'E', 'L', 'F'});
        Process aapt = new ProcessBuilder("aapt", "add", apk.getName(), entry).directory(apk.getParentFile())
                .redirectErrorStream(true).start();
        assertEquals("aapt failed", 0, aapt.waitFor());
    }

    /**
     * Records the install callbacks; await returns once the result came, with the main looper idled,
     * and a clone's post-install work done.
     */
    static class Callback extends InstallationCallback.Stub {
        final List<Integer> progress = new ArrayList<>();
        final CountDownLatch done = new CountDownLatch(1);
        volatile int result;
        volatile String installed;

        @Override
        public synchronized void onProgress(String packageName, int value) {
            progress.add(value);
        }

        @Override
        public void onFinished(String packageName) {
            installed = packageName;
            result = 1;
            done.countDown();
        }

        @Override
        public void onError(String packageName, int error) {
            result = error;
            done.countDown();
        }

        int await() throws Exception {
            for (int i = 0; i < 600 && done.getCount() > 0; i++) {
                done.await(50, TimeUnit.MILLISECONDS);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertTrue("no install result", done.getCount() == 0);
            shadowOf(Looper.getMainLooper()).idle();
            if (installed != null) {
                EngineTestSupport.awaitClone(installed);
            }
            return result;
        }
    }

    /**
     * The actions of the broadcasts sent since the given count, of those the launcher's filter
     * takes: the clone PACKAGE_ADDED/REMOVED and INSTALLING actions with package data.
     */
    static List<String> launcherActions(Context context, int from) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastRedirector.toCloneAction(Intent.ACTION_PACKAGE_ADDED));
        filter.addAction(BroadcastRedirector.toCloneAction(Intent.ACTION_PACKAGE_REMOVED));
        filter.addAction("__CloneMaster__.com.qihoo.safe.clonemaster.core.ACTION_PACKAGE_INSTALLING");
        filter.addDataScheme("package");
        List<Intent> sent = shadowOf((android.app.Application) context).getBroadcastIntents();
        List<String> actions = new ArrayList<>();
        for (Intent intent : sent.subList(from, sent.size())) {
            if (filter.match(context.getContentResolver(), intent, false, "test") >= 0) {
                actions.add(intent.getAction());
            }
        }
        return actions;
    }

    static int sentCount(Context context) {
        return shadowOf((android.app.Application) context).getBroadcastIntents().size();
    }
}
