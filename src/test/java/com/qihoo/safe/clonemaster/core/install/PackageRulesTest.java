/*
 * Checks the clone engine's package rules against a freshly built clone. setUp runs the test as
 * the server process and installs a clone APK from TestApks under a new package name. It also
 * keeps an intent whose action matches the ShareActivity and SyncService filters. Each test then
 * asks PackageManagerHelper or the IPluginManager server about components, flags, uids or
 * installs. Install results and broadcasts come through the main looper, so waits idle it. The
 * last test sends every call through a Binder so that arguments and answers are parcelled.
 */
package com.qihoo.safe.clonemaster.core.install;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.qihoo.safe.clonemaster.core.EngineTestSupport;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.qihoo.safe.clonemaster.core.service.ServiceHub;

import java.io.File;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the clone queries rest on, and the binder contract between client and server. */
@RunWith(RobolectricTestRunner.class)
public class PackageRulesTest {
    /**
     * Each test's APKs are built under this folder, which JUnit deletes after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The helper is one shared instance whose registry outlives each test, which is why setUp
     * installs under a fresh name.
     */
    private final PackageManagerHelper helper = PackageManagerHelper.getInstance();
    private String pkg;
    private Intent sync;

    @Before
    public void setUp() throws Exception {
        // Must run before any engine call so that the installs and queries below are made as the
        // named process.
        EngineTestSupport.runAsProcess("com.qihoo.safe.clonemaster.SVR");
        pkg = TestApks.newPackageName();
        // cloneApk declares this action on ShareActivity's filter (priority 5, DEFAULT category)
        // and on SyncService's filter.
        sync = new Intent(pkg + ".SYNC");
        // An empty extra adds no attributes to the manifest tag, so this clone has no
        // sharedUserId.
        File apk = TestApks.cloneApk(tmp.getRoot(), pkg, "");
        // TestApks.install returns 1 only when onFinished fired; otherwise it returns the queueing
        // code or the onError code.
        assertEquals(1, TestApks.install(apk, 0));
    }

    @Test
    public void theBlockingInstallReturnsTheResult() throws Exception {
        // A second package, so the blocking install is not a duplicate of the one setUp made.
        String other = pkg + ".blocking";
        File apk = TestApks.cloneApk(tmp.newFolder(), other, "");
        final IPluginManager server = ServiceHub.getInstance().getPluginManager(RuntimeEnvironment.getApplication());
        // installPackageAndWait does not return until the install ends, so it runs on its own
        // thread while this one idles the looper.
        FutureTask<Integer> blocking = new FutureTask<>(() -> server.installPackageAndWait(apk.getPath(), 0));
        new Thread(blocking).start();
        // The install's broadcasts go through the main looper, which the caller must not hold.
        for (int i = 0; i < 600 && !blocking.isDone(); i++) {
            // 600 rounds of idling plus a 50 ms sleep give the install about 30 seconds.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // The loop may end without a result; the one-second get then throws TimeoutException
        // instead of hanging.
        assertEquals(1, (int) blocking.get(1, TimeUnit.SECONDS));
        assertTrue(helper.isInstalled(other));
        // Installing the same APK again, once the package exists, returns -1 instead of 1.
        assertEquals(-1, server.installPackageAndWait(apk.getPath(), 0));
    }

    @Test
    public void intentsResolveByComponentPackageAndFilter() {
        // MainActivity's filter only has MAIN, yet an explicit class name resolves it: a named
        // component matches without its filter.
        Intent explicit = new Intent(sync).setClassName(pkg, pkg + ".MainActivity");
        List<ResolveInfo> byComponent = helper.queryIntentActivities(explicit, null, 0);
        assertEquals(1, byComponent.size());
        assertEquals(pkg + ".MainActivity", byComponent.get(0).activityInfo.name);

        // Naming another package drops the clone's matches even though the action fits.
        assertTrue(helper.queryIntentActivities(new Intent(sync).setPackage("com.example.other"), null, 0).isEmpty());
        assertTrue(helper.queryIntentActivities(new Intent(pkg + ".NOTHING"), null, 0).isEmpty());
        // The implicit SYNC intent reaches ShareActivity, and its ResolveInfo carries the filter's
        // priority of 5.
        assertEquals(5, helper.queryIntentActivities(sync, null, 0).get(0).priority);
    }

    @Test
    public void aDisabledComponentIsLeftOutUnlessAskedFor() {
        ComponentName service = new ComponentName(pkg, pkg + ".SyncService");
        // Disabling SyncService must hide it from default queries.
        helper.setComponentEnabledSetting(service, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);

        assertTrue(helper.queryIntentServices(sync, null, 0).isEmpty());
        // MATCH_DISABLED_COMPONENTS brings the disabled service back, so exactly one match is
        // expected.
        assertEquals(1, helper.queryIntentServices(sync, null, PackageManager.MATCH_DISABLED_COMPONENTS).size());
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, helper.getComponentEnabledSetting(service));
        PackageInfo info = helper.getPackageInfo(pkg, PackageManager.GET_SERVICES);
        // The disabled service is also left out of the PackageInfo service list.
        assertEquals(0, info.services.length);
    }

    @Test
    public void packagesWithOneSharedUserIdShareTheUid() throws Exception {
        String sharedUserId = pkg + ".shared";
        // This attribute text is spliced into the manifest tag of both APKs.
        String shared = "android:sharedUserId=\"" + sharedUserId + "\"";
        String first = pkg + ".first";
        String second = pkg + ".second";
        File firstApk = TestApks.cloneApk(tmp.newFolder(), first, shared);
        File secondApk = TestApks.cloneApk(tmp.newFolder(), second, shared);
        assertEquals(1, TestApks.install(firstApk, 0));
        assertEquals(1, TestApks.install(secondApk, 0));

        int uid = helper.getPackageUid(first);
        assertEquals(uid, helper.getPackageUid(second));
        // setUp's clone has no sharedUserId, so its uid must differ from the shared one.
        assertTrue(uid != helper.getPackageUid(pkg));
        // A shared uid is named as the sharedUserId, a colon and the uid number.
        assertEquals(sharedUserId + ":" + uid, helper.getNameForUid(uid));
    }

    @Test
    public void answersCrossTheBinderThroughTheProxy() throws RemoteException {
        // The Stub is needed to call onTransact directly.
        final IPluginManager.Stub server = (IPluginManager.Stub) ServiceHub.getInstance().getPluginManager(RuntimeEnvironment.getApplication());
        // A plain Binder has no local interface attached, so asInterface wraps it in the AIDL
        // proxy and each call is parcelled into onTransact.
        IPluginManager proxy = IPluginManager.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return server.onTransact(code, data, reply, flags);
            }
        });
        // Confirms the calls below take the proxy path and not the local PluginPackageManager.
        assertFalse(proxy instanceof PluginPackageManager);

        assertTrue(TestApks.names(proxy.getInstalledPackages(0).getItems()).contains(pkg));
        assertEquals(pkg, proxy.getApplicationInfo(pkg, 0).packageName);
        assertEquals(pkg + ".SyncService", proxy.queryIntentServices(sync, null, 0).get(0).serviceInfo.name);
        // The clone's only receiver, BootReceiver, declares one filter.
        assertEquals(1, proxy.getIntentFilters(proxy.getReceivers(pkg, 0).get(0)).size());
        assertTrue(proxy.isInstalled(pkg));
        // An unknown component comes back across the binder as null.
        assertNull(proxy.getActivityInfo(new ComponentName(pkg, "Missing"), 0));
    }
}
