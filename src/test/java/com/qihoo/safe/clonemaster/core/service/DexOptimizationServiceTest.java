/*
 * Checks that DexOptimizationService reports a system package as finished through its binder, so
 * callers waiting on the callback are not left waiting.
 */
package com.qihoo.safe.clonemaster.core.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;

import com.qihoo.safe.clonemaster.core.install.IDexOptimizationService;
import com.qihoo.safe.clonemaster.core.install.InstallationCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DexOptimizationServiceTest {

    /**
     * Records only finished packages; the error and progress callbacks ignore their input.
     */
    static class Callback extends InstallationCallback.Stub {
        final List<String> finished = new ArrayList<>();

        @Override
        public void onError(String name, int code) {
        }

        @Override
        public void onFinished(String name) {
            finished.add(name);
        }

        @Override
        public void onProgress(String name, int progress) {
        }
    }

    @Test
    public void systemPackageIsReportedFinishedSoThePostInstallQueueGoesOn() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.system";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // FLAG_SYSTEM makes the package a system app on the shadow package manager.
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);

        // The service is reached through its onBind binder, as a client would reach it.
        IBinder binder = Robolectric.buildService(DexOptimizationService.class).create().get().onBind(new Intent());
        Callback callback = new Callback();
        // A call that is accepted returns 1; the result itself arrives later through the callback.
        assertEquals(1, IDexOptimizationService.Stub.asInterface(binder).optimizeDex("com.example.system", callback));
        // The finished report is posted to the main looper, so the looper is idled before the
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.example.system", callback.finished.get(0));
    }
}
