/*
 * Tests the clone package jobs of PackageManagerHelper while running under the server process
 * name. Each setUp makes a fresh package name and a clone APK in a temporary folder, then
 * registers that APK as the device's copy of the package, as the source for cloning. The return
 * codes checked are: 1 when a job is accepted or done, -1 when the package is already cloned or no
 * longer present, and -2 for a path that is not a readable APK. Install progress, broadcasts,
 * queries on the clone, native library copying, dex optimization, dex service binding, cache
 * clearing and replacement are each checked after a finished install.
 */
package com.qihoo.safe.clonemaster.core.install;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.qihoo.safe.clonemaster.core.broadcast.BroadcastRedirector;
import com.qihoo.safe.clonemaster.core.broadcast.InstalledPackageManager;

import com.qihoo.safe.clonemaster.core.EngineTestSupport;
import com.qihoo.safe.clonemaster.core.service.DexOptimizationService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The clone package jobs from the program's start: install (E1) with its post-install work, queries
 * (E3), clearing the cache and uninstall (E2) through PackageManagerHelper, the client every screen
 * and hook uses.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageManagerHelperTest {
    /**
     * JUnit deletes this folder after each test, so APKs and folders made here do not carry over.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private PackageManagerHelper helper;
    private String pkg;
    private File apk;

    @Before
    public void setUp() throws Exception {
        // The process name is set before the helper singleton is fetched below.
        EngineTestSupport.runAsProcess("com.qihoo.safe.clonemaster.SVR");
        app = RuntimeEnvironment.getApplication();
        helper = PackageManagerHelper.getInstance();
        pkg = TestApks.newPackageName();
        apk = TestApks.cloneApk(tmp.getRoot(), pkg, "");
        // This makes the package appear installed on the device with this APK. The file-only test
        // skips this step for its own package.
        TestApks.onDevice(app, pkg, apk);
    }

    @Test
    public void clonesADeviceAppWithProgressBroadcasts() throws Exception {
        // Only broadcasts sent after this count are examined, so those from earlier setup are
        // ignored.
        int sent = TestApks.sentCount(app);
        TestApks.Callback callback = new TestApks.Callback();
        int clones = helper.getInstalledCount();

        // 1 here only means the job was accepted. The final result arrives through the callback,
        // which await blocks on.
        assertEquals(1, helper.installPackage(apk.getPath(), 0, callback));
        assertEquals(1, callback.await());

        assertEquals(100, (int) callback.progress.get(callback.progress.size() - 1));
        List<String> actions = TestApks.launcherActions(app, sent);
        assertTrue(actions.contains("__CloneMaster__.com.qihoo.safe.clonemaster.core.ACTION_PACKAGE_INSTALLING"));
        // The installing broadcast is seen during the job, and the clone form of
        // ACTION_PACKAGE_ADDED from toCloneAction is the last one sent.
        assertEquals(BroadcastRedirector.toCloneAction(Intent.ACTION_PACKAGE_ADDED), actions.get(actions.size() - 1));
        assertPackageData(sent);
        assertTrue(helper.isInstalled(pkg));
        assertFalse(helper.isInstalling(pkg));
        assertTrue(TestApks.names(helper.getInstalledPackages(0)).contains(pkg));
        assertEquals(clones + 1, helper.getInstalledCount());
    }

    @Test
    public void theCloneIsPendingAtEachProgressOfItsCopyUpTo100() throws Exception {
        final List<Boolean> pending = new ArrayList<>();
        TestApks.Callback callback = new TestApks.Callback() {
            @Override
            public synchronized void onProgress(String packageName, int value) {
                pending.add(helper.isInstalling(packageName));
            }
        };
        assertEquals(1, helper.installPackage(apk.getPath(), 0, callback));
        assertEquals(1, callback.await());
        // More than five progress reports arrived, and the clone was pending at every one,
        // including the last.
        assertTrue(pending.size() > 5 && !pending.contains(false));
    }

    @Test
    public void clonesAnApkFileWhosePackageTheDeviceLacks() throws Exception {
        // The ".file" suffix gives a package that setUp never registered on the device, so only
        // the APK file can supply it.
        String fileOnly = pkg + ".file";
        File fileApk = TestApks.cloneApk(tmp.newFolder(), fileOnly, "");

        assertEquals(1, TestApks.install(fileApk, 0));

        assertTrue(helper.isInstalled(fileOnly));
        ComponentName main = new ComponentName(fileOnly, fileOnly + ".MainActivity");
        assertEquals(main.getClassName(), helper.getActivityInfo(main, 0).name);
    }

    @Test
    public void answersQueriesForTheClone() throws Exception {
        assertEquals(1, TestApks.install(apk, 0));

        PackageInfo info = helper.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES);
        // The version "1.2" and the one service come from the APK that TestApks builds.
        assertEquals("1.2", info.versionName);
        assertEquals(1, info.services.length);
        ApplicationInfo appInfo = helper.getApplicationInfo(pkg, 0);
        assertEquals(helper.getPackageUid(pkg), appInfo.uid);
        // The clone's data directory sits under Plugin/<package>/data.
        assertTrue(appInfo.dataDir.endsWith("Plugin/" + pkg + "/data"));
        ComponentName main = new ComponentName(pkg, pkg + ".MainActivity");
        assertEquals(main.getClassName(), helper.getActivityInfo(main, 0).name);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        ActivityInfo resolved = helper.resolveActivityInfo(launcher, 0);
        assertEquals(main.getClassName(), resolved.name);
        // One custom action resolves to an activity and a service of the clone, so the activity
        // and service queries are checked with the same intent.
        Intent sync = new Intent(pkg + ".SYNC");
        List<ResolveInfo> activities = helper.queryIntentActivities(sync, null, 0);
        assertEquals(pkg + ".ShareActivity", activities.get(0).activityInfo.name);
        assertEquals(pkg + ".SyncService", helper.queryIntentServices(sync, null, 0).get(0).serviceInfo.name);
        assertEquals(pkg + ".SyncService", helper.resolveServiceInfo(sync, 0).name);
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(pkg);
        assertEquals(pkg + ".BootReceiver", helper.queryIntentReceivers(boot, null, 0).get(0).activityInfo.name);
        // The provider is found by its authority, the package name plus ".more".
        assertEquals(pkg + ".DataProvider", helper.resolveContentProvider(pkg + ".more", 0).name);
        // A package that was never cloned gives null rather than throwing.
        assertNull(helper.getPackageInfo("com.example.unknown", 0));
    }

    @Test
    public void uninstallsTheClone() throws Exception {
        assertEquals(1, TestApks.install(apk, 0));
        int sent = TestApks.sentCount(app);

        assertEquals(1, helper.uninstallPackage(pkg, 0));
        // The removal broadcast is delivered once the main looper is drained.
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(helper.isInstalled(pkg));
        assertFalse(TestApks.names(helper.getInstalledPackages(0)).contains(pkg));
        assertEquals(BroadcastRedirector.toCloneAction(Intent.ACTION_PACKAGE_REMOVED), TestApks.launcherActions(app, sent).get(0));
        assertPackageData(sent);
        // The package is already gone, so deleting it again reports -1.
        assertEquals(-1, helper.deletePackage(pkg, 0));
    }

    /** Each broadcast sent since the given count with package data names the clone, as Uri.fromParts does. */
    private void assertPackageData(int from) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        for (Intent intent : sent.subList(from, sent.size())) {
            // Broadcasts without a "package" scheme carry no package data and are skipped.
            if ("package".equals(intent.getScheme())) {
                assertEquals(pkg, intent.getData().getSchemeSpecificPart());
            }
        }
    }

    @Test
    public void aDexServiceThatDoesNotConnectIsUnboundBeforeItIsBoundAgain() throws Exception {
        // Robolectric is told this service cannot be bound, so the dex step started by the install
        // never connects.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, DexOptimizationService.class));
        // A null callback is accepted, and the job still starts.
        assertEquals(1, helper.installPackage(apk.getPath(), 0, null));

        // Past the 2 s connect timeout, until the engine unbinds or binds a second time.
        for (int i = 0; i < 200 && shadowOf(app).getUnboundServiceConnections().isEmpty()
                && shadowOf(app).getBoundServiceConnections().size() < 2; i++) {
            // Each round sleeps 50 ms of real time and advances 500 ms of looper time. This lets
            // the background install reach the bind while virtual time passes the timeout.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        // No connection is left bound, so the engine released its connection instead of piling up
        // bindings.
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void postInstallCopiesTheNativeLibraryAndOptimizesTheDex() throws Exception {
        // The library is added to the APK before installing, so the post-install step has a native
        // file to copy.
        TestApks.addNativeLib(apk, "libclone.so");

        assertEquals(1, TestApks.install(apk, 0));

        assertTrue(new File(helper.getApplicationInfo(pkg, 0).nativeLibraryDir, "libclone.so").isFile());
        // The package setting records that dex optimization ran for this clone.
        assertTrue(InstalledPackageManager.getInstance(app).getPackageSetting(pkg).dex2oat);
    }

    @Test
    public void clearingTheCacheDeletesTheCacheDirAndKeepsTheData() throws Exception {
        assertEquals(1, TestApks.install(apk, 0));
        String dataDir = helper.getApplicationInfo(pkg, 0).dataDir;
        File cached = new File(dataDir, "cache/page.tmp");
        File kept = new File(dataDir, "files/notes.txt");
        cached.getParentFile().mkdirs();
        kept.getParentFile().mkdirs();
        // One file is put under cache and one under files, so the test can tell what clearing
        // removes.
        assertTrue(cached.createNewFile() && kept.createNewFile());

        // The server answers on a binder thread, not on its main thread.
        Thread binder = new Thread(() -> helper.deleteApplicationCacheFiles(pkg, null));
        binder.start();
        // The join waits for the clearing call to finish before the files are checked.
        binder.join();

        assertFalse(cached.exists());
        assertTrue(kept.exists());
    }

    @Test
    public void aBadApkPathIsRefused() throws Exception {
        File notAnApk = tmp.newFile("broken.apk");
        // An empty file named .apk is refused with -2 even when a callback is given.
        assertEquals(-2, helper.installPackage(notAnApk.getPath(), 0, new TestApks.Callback()));
        // A path that does not exist is refused with -2 as well.
        assertEquals(-2, helper.installPackage(new File(tmp.getRoot(), "missing.apk").getPath(), 0, null));
    }

    @Test
    public void anInstalledCloneIsReplacedOnlyWithTheReplaceFlag() throws Exception {
        assertEquals(1, TestApks.install(apk, 0));
        // A second APK for the same package name is built in its own folder.
        File newer = TestApks.cloneApk(tmp.newFolder(), pkg, "");

        TestApks.onDevice(app, pkg, newer);
        // With flags 0 an already cloned package is refused with -1.
        assertEquals(-1, helper.installPackage(newer.getPath(), 0, null));
        // Passing flags 2 instead of 0 lets the replacement go through.
        assertEquals(1, TestApks.install(newer, 2));
        // The package setting now points at the newer APK's path.
        assertEquals(newer.getPath(), InstalledPackageManager.getInstance(app).getPackageSetting(pkg).apkFile);
    }
}
