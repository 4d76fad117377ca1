/*
 * Robolectric tests of the engine's start-up and of how it sorts process names into kinds. The
 * first test checks several things about the running application: it is the engine's own
 * singleton, it counts as the main process, and its host folder sits beside the cache folder. It
 * also checks the service hub: the plugin and activity managers come back as their singletons, and
 * the account, job and event services come back non-null. The second test renames the process
 * through EngineTestSupport.runAsProcess and reads its kind again after each rename. An @After
 * step renames it back, so each test ends as the main process.
 */
package com.qihoo.safe.clonemaster.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.qihoo.safe.clonemaster.core.activity.PluginActivityManager;
import com.qihoo.safe.clonemaster.core.core.PluginEnvironment;
import com.qihoo.safe.clonemaster.core.core.ProcessHelper;
import com.qihoo.safe.clonemaster.core.install.PackageManagerHelper;
import com.qihoo.safe.clonemaster.core.install.PluginPackageManager;
import com.qihoo.safe.clonemaster.core.service.DexOptimizationService;
import com.qihoo.safe.clonemaster.core.service.ServiceHub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class EngineStartTest {

    @After
    public void backToMain() throws Exception {
        // Runs after every test, including one that ended on a server, dexopt or plugin name, so
        // the next test starts from the package's own process name.
        EngineTestSupport.runAsProcess(RuntimeEnvironment.getApplication().getPackageName());
    }

    @Test
    public void startBringsUpTheEngine() {
        CloneApplication app = CloneApplication.getInstance();
        assertSame(RuntimeEnvironment.getApplication(), app);
        assertTrue(ProcessHelper.isMainProcess());
        // The host folder is expected under the parent of the cache dir, which is the app's data
        // dir, as a sibling folder named Host.
        assertEquals(new File(app.getCacheDir().getParentFile(), "Host"), PluginEnvironment.getHostDir());

        ServiceHub hub = ServiceHub.getInstance();
        // The hub must hand out the same instances the managers' getInstance returns, not new
        // copies per call.
        assertSame(PluginPackageManager.getInstance(), hub.getPluginManager(app));
        assertSame(PluginActivityManager.getInstance(), hub.getActivityManager(app));
        assertNotNull(hub.getAccountManager(app));
        assertNotNull(hub.getJobScheduler(app));
        assertNotNull(hub.getEventInjector(app));
        // A package the engine never installed reads as not installed, so the helper can answer
        // before any clone exists.
        assertFalse(PackageManagerHelper.getInstance().isInstalled("com.example.none"));
    }

    @Test
    public void processKindFollowsTheManifestNames() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // The names are read from the manifest's provider and service entries rather than written
        // out, so the test follows whatever process those entries declare.
        EngineTestSupport.runAsProcess(pm.resolveContentProvider(
                "com.qihoo.safe.clonemaster.core.service.CoreServiceProvider", 0).processName);
        assertTrue(ProcessHelper.isServerProcess());
        // DexOptimizationService's own process name, as the manifest gives it, must read as the
        // dexopt process.
        EngineTestSupport.runAsProcess(pm.getServiceInfo(new ComponentName(
                RuntimeEnvironment.getApplication(), DexOptimizationService.class), 0).processName);
        assertTrue(ProcessHelper.isDexoptProcess());
        EngineTestSupport.runAsProcess("com.qihoo.safe.clonemaster.P03");
        assertTrue(ProcessHelper.isPluginProcess());
        EngineTestSupport.runAsProcess("com.qihoo.safe.clonemaster64");
        assertTrue(ProcessHelper.isMainProcess());
    }
}
