package com.qihoo.safe.clonemaster.core;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.qihoo.safe.clonemaster.core.core.ActivityThreadHolder;
import com.qihoo.safe.clonemaster.core.core.ProcessHelper;
import com.qihoo.safe.clonemaster.core.install.PackageManagerHelper;
import com.qihoo.safe.clonemaster.core.reflect.ReflectUtils;
import com.qihoo.safe.clonemaster.core.service.DexOptimizationService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric runs all of the host's processes in one. A test takes another process's part (the
 * server ".SVR", a clone's ".Pnn") by giving the process that name and reading its kind again. A bind
 * of the ".DEX" process's DexOptimizationService gets that service's binder, as on a device.
 */
public class EngineTestSupport {
    public static void runAsProcess(String processName) throws Exception {
        Object bound = ReflectUtils.getField(ActivityThreadHolder.getActivityThread(), "mBoundApplication");
        ReflectUtils.setField(bound, "processName", processName);
        ProcessHelper.init();
        Application app = RuntimeEnvironment.getApplication();
        ComponentName dex = new ComponentName(app, DexOptimizationService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(dex), dex,
                Robolectric.setupService(DexOptimizationService.class).onBind(null));
    }

    /**
     * Runs the main looper until the clone is installed and its post-install work done, and the
     * engine has unbound DexOptimizationService; then past the 2 s it waits before new work.
     */
    public static void awaitClone(String packageName) throws Exception {
        for (int i = 0; i < 500 && busy(packageName); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(busy(packageName));
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    }

    private static boolean busy(String packageName) {
        PackageManagerHelper helper = PackageManagerHelper.getInstance();
        return !helper.isInstalled(packageName) || helper.isInstalling(packageName)
                || !shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty();
    }

    /** Makes the APK at apk with aapt from the manifest, written beside it; returns apk. */
    public static File buildApk(File apk, String manifest) throws Exception {
        File manifestFile = new File(apk.getParentFile(), "AndroidManifest.xml");
        Files.write(manifestFile.toPath(), manifest.getBytes(StandardCharsets.UTF_8));
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifestFile.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                .redirectErrorStream(true).start();
        assertEquals("aapt failed", 0, aapt.waitFor());
        return apk;
    }

    /** Resumes an activity as a clone's, reported as the instrumentation hook does; its content adds each touch action it sees to touches. */
    public static Activity resumeCloneActivity(List<Integer> touches) {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).create();
        View content = new View(controller.get());
        content.setOnTouchListener((v, event) -> touches.add(event.getActionMasked()));
        controller.get().setContentView(content);
        controller.start().resume().visible();
        CloneApplication.getInstance().dispatchActivityResumed(controller.get());
        return controller.get();
    }

    /** A tap on the activity's window, as the screen gives it. */
    public static void tap(Activity activity) {
        long now = SystemClock.uptimeMillis();
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        activity.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }
}
