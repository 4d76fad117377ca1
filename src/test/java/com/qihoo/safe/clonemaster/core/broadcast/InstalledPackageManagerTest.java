/*
 * Tests the InstalledPackageManager store: only the engine's server process may write, writes
 * reach both the in-memory store and InstalledPackagesProvider, and rows inserted through the
 * provider by others are read back. Each test clears the singleton by reflection before and after,
 * and switches the process name with EngineTestSupport.runAsProcess, so one JVM plays the main and
 * server processes in turn. Writes and reloads run on the store's handler, so a test must settle
 * that looper before reading.
 */
package com.qihoo.safe.clonemaster.core.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;

import com.qihoo.safe.clonemaster.core.EngineTestSupport;
import com.qihoo.safe.clonemaster.core.core.PluginEnvironment;
import com.qihoo.safe.clonemaster.core.provider.InstalledPackagesProvider;
import com.qihoo.safe.clonemaster.core.reflect.ReflectUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class InstalledPackageManagerTest {
    private static final String PKG = "com.example.clone";

    /** Each test starts and leaves a fresh store, as a new process would, bound to its own application. */
    @Before
    public void freshStore() throws Exception {
        // getInstance would otherwise return the store built by an earlier test, bound to that
        // test's application; nulling the private static field makes the next call build a new
        // one.
        Field instance = InstalledPackageManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void backToMain() throws Exception {
        // A test that switched to the server name is first put back to the main process name, then
        // the store is cleared again.
        EngineTestSupport.runAsProcess(RuntimeEnvironment.getApplication().getPackageName());
        freshStore();
    }

    /** Waits until the store's worker thread has written and reloaded. */
    private static void settle(InstalledPackageManager ipm) throws Exception {
        Handler handler = (Handler) ReflectUtils.getField(ipm, "handler");
        // Idling more than once lets tasks posted by earlier tasks run too, such as a reload
        // queued by a write.
        for (int i = 0; i < 3; i++) {
            shadowOf(handler.getLooper()).idle();
        }
    }

    @Test
    public void serverWritesReachTheProviderAndOtherWritersAreRefused() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        InstalledPackageManager ipm = InstalledPackageManager.getInstance(app);
        try {
            // In the main process this throws a RuntimeException whose message is "SVR only".
            ipm.addPackageInfo(PKG, false, false, "/x/base.apk", false, false, 0, "");
            fail("the main process may not write");
        } catch (RuntimeException expected) {
            assertEquals("SVR only", expected.getMessage());
        }

        EngineTestSupport.runAsProcess("com.qihoo.safe.clonemaster.SVR");
        // The base apk file is created at the engine's own path for this package before the
        // package is added with that path.
        File apk = PluginEnvironment.getBaseApkFile(PKG);
        apk.getParentFile().mkdirs();
        apk.createNewFile();
        ipm.addPackageInfo(PKG, false, false, apk.getPath(), false, false, 0, "");
        // State 2 for one receiver, kept in componentState under the component's class name.
        ipm.setComponentState(new ComponentName(PKG, PKG + ".Receiver"), 2);
        // The dex2oat flag is set to false here, then checked in memory and as 0 in the provider's
        // row.
        ipm.onDex2OatDone(PKG, false);
        settle(ipm);

        assertTrue(ipm.hasPackageInfo(PKG));
        assertEquals(Integer.valueOf(2), ipm.getPackageSetting(PKG).componentState.get(PKG + ".Receiver"));
        assertFalse(ipm.getPackageSetting(PKG).dex2oat);
        // Reading through the resolver checks what reached the provider rather than the store's
        // cached copy; column 1 is dex2oat, as ordered in the projection.
        try (Cursor c = app.getContentResolver().query(InstalledPackagesProvider.CONTENT_URI,
                new String[]{"component_state", "dex2oat"}, "package_name=?", new String[]{PKG}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(1));
        }

        ipm.removePackageInfo(PKG);
        settle(ipm);
        assertFalse(ipm.hasPackageInfo(PKG));
    }

    @Test
    public void rowsWrittenElsewhereAreReloaded() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        InstalledPackageManager ipm = InstalledPackageManager.getInstance(app);
        ContentValues values = new ContentValues();
        values.put("package_name", "com.example.other");
        values.put("custom_label", "Work");
        // The row is inserted through the provider alone, never through the manager; after
        // settling, the manager returns its custom label, so the store picked up a change it did
        // not make.
        app.getContentResolver().insert(InstalledPackagesProvider.CONTENT_URI, values);
        settle(ipm);
        assertEquals("Work", ipm.getCustomPackageInfo("com.example.other").customLabel);
    }
}
