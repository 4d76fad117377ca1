/*
 * Runs a clone inside a simulated stub process and checks that the hooked system services answer
 * it from the engine. Setup installs a small built apk through the engine while the process
 * carries the server name, then renames the process as stub P03 and saves the activity manager
 * singleton, package manager, instrumentation and main handler callback, which teardown puts back
 * so hooks do not reach later tests. Most tests wrap a recording proxy with one hook and inspect
 * the arguments the hook passed on; others call the hooked services and read engine state
 * directly.
 */
package com.qihoo.safe.clonemaster.core.hook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.IAccountManager;
import android.app.IActivityManager;
import android.app.IActivityTaskManager;
import android.app.Instrumentation;
import android.app.job.IJobScheduler;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.IClipboard;
import android.content.Intent;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.qihoo.safe.clonemaster.core.EngineTestSupport;
import com.qihoo.safe.clonemaster.core.account.AccountService;
import com.qihoo.safe.clonemaster.core.activity.CloneEngineTest;
import com.qihoo.safe.clonemaster.core.activity.ProcessRegistry;
import com.qihoo.safe.clonemaster.core.bootstrap.PluginProcessManager;
import com.qihoo.safe.clonemaster.core.broadcast.BroadcastRedirector;
import com.qihoo.safe.clonemaster.core.core.PluginEnvironment;
import com.qihoo.safe.clonemaster.core.core.ProcessHelper;
import com.qihoo.safe.clonemaster.core.hook.activitymanager.ActivityManagerHooks;
import com.qihoo.safe.clonemaster.core.hook.activitymanager.PackageManagerHook;
import com.qihoo.safe.clonemaster.core.hook.natives.IOHook;
import com.qihoo.safe.clonemaster.core.hook.proxy.PluginCallbackHandler;
import com.qihoo.safe.clonemaster.core.install.InstallationCallback;
import com.qihoo.safe.clonemaster.core.install.PackageManagerHelper;
import com.qihoo.safe.clonemaster.core.intercept.InterceptorRegistry;
import com.qihoo.safe.clonemaster.core.job.JobSchedulerService;
import com.qihoo.safe.clonemaster.core.job.JobStubService;
import com.qihoo.safe.clonemaster.core.service.ServiceHub;
import com.qihoo.safe.clonemaster.core.stub.ActivityStubRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mirror.android.app.ActivityThread;

/** A clone's process with the hooks installed: the system services answer its calls from the engine. */
@RunWith(RobolectricTestRunner.class)
public class HookTest {
    /** A clone of an app core/intercept has an interceptor for (its settings provider is installed late). */
    private static final String CLONE = "com.cma.launcher.lite";
    /**
     * Prefix of this class's binary name, joined to a nested class name to name the clone's
     * application, job service and provider in the manifest.
     */
    private static final String CLASSES = "com.qihoo.safe.clonemaster.core.hook.HookTest$";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Each entry is the method name followed by its argument array, so tests read argument n of
     * call i as ((Object[]) calls.get(i)[1])[n]; interceptor tests store a Message alone instead.
     */
    private final List<Object[]> calls = new ArrayList<>();
    /**
     * These four are saved in installClone before any hook replaces them and restored in restore,
     * in the same places they came from.
     */
    private Object amSingletonInstance;
    private Object packageManager;
    private Instrumentation instrumentation;
    private Handler.Callback callback;

    /** The clone is installed through the engine's server, then the process becomes its stub process. */
    @Before
    public void installClone() throws Exception {
        // The install goes through the engine's server, so the process takes the server name
        // first.
        EngineTestSupport.runAsProcess(context.getPackageName() + ".SVR");
        // Each test starts a new app, so the binders cached by an earlier one are dropped.
        ReflectionHelpers.<java.util.Map<?, ?>>getField(ServiceHub.getInstance(), "binderCache").clear();
        ServiceHub.init(context);
        // The manifest names the nested CloneApp, CloneJob and Settings classes, so the clone's
        // code is this test's own and its effects land in their static fields.
        File apk = EngineTestSupport.buildApk(new File(folder.getRoot(), "hooked.apk"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + CLONE
                + "\"><application android:label=\"Hooked\" android:name=\"" + CLASSES + "CloneApp\"><activity android:name=\".Main\"/>"
                + "<service android:name=\"" + CLASSES + "CloneJob\" android:permission=\"android.permission.BIND_JOB_SERVICE\"/>"
                + "<provider android:name=\"" + CLASSES + "Settings\" android:authorities=\"" + CLONE + ".settings\"/>"
                + "</application></manifest>");
        // The apk is also registered with the device's package manager, both source paths set to
        // the built file, so the device sees the clone's package as installed too.
        PackageInfo device = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        device.applicationInfo.sourceDir = device.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(context.getPackageManager()).installPackage(device);
        // The callbacks ignore progress and errors; awaitClone below is what waits for the install
        // to finish.
        PackageManagerHelper.getInstance().installPackage(apk.getPath(), 0, new InstallationCallback.Stub() {
            public void onProgress(String name, int progress) {
            }

            public void onFinished(String name) {
            }

            public void onError(String name, int code) {
            }
        });
        EngineTestSupport.awaitClone(CLONE);
        // From here the process carries a stub process name, so the engine treats it as a clone's
        // host process.
        EngineTestSupport.runAsProcess(context.getPackageName() + ".P03");
        // Each test's stub process starts without the clone bound.
        ReflectionHelpers.setField(PluginProcessManager.getInstance(), "application", null);
        // Read before any test installs hooks over them, so restore puts back the process's own
        // objects.
        Object singleton = mirror.android.app.ActivityManager.IActivityManagerSingleton.get();
        amSingletonInstance = mirror.android.util.Singleton.mInstance.get(singleton);
        packageManager = ActivityThread.sPackageManager.get();
        // Robolectric has no task manager service: a stand-in takes its place, as a device's would.
        Object tasks = mirror.android.app.ActivityTaskManager.IActivityTaskManagerSingleton.get();
        // Filled only when empty, so an instance already present is kept.
        if (mirror.android.util.Singleton.mInstance.get(tasks) == null) {
            mirror.android.util.Singleton.mInstance.set(tasks, ReflectionHelpers.createNullProxy(IActivityTaskManager.class));
        }
        instrumentation = ActivityThread.mInstrumentation.get(ActivityThread.currentActivityThread.call());
        callback = mirror.android.os.Handler.mCallback.get(ActivityThread.mH.get(ActivityThread.currentActivityThread.call()));
    }

    /** Later tests get the process's own services back. */
    @After
    public void restore() throws Exception {
        mirror.android.util.Singleton.mInstance.set(mirror.android.app.ActivityManager.IActivityManagerSingleton.get(),
                amSingletonInstance);
        ActivityThread.sPackageManager.set(packageManager);
        ActivityThread.mInstrumentation.set(ActivityThread.currentActivityThread.call(), instrumentation);
        mirror.android.os.Handler.mCallback.set(ActivityThread.mH.get(ActivityThread.currentActivityThread.call()), callback);
        EngineTestSupport.runAsProcess(context.getPackageName());
    }

    /**
     * The engine starts the clone's stub process, which binds the clone as its message hook does when
     * the clone's first component runs there. The server's IO hook started in this JVM: a stub
     * process starts its own.
     */
    private static void bindClone() {
        // Cleared so that binding installs the IO hook again in this process, as it would in a new
        // stub process.
        ReflectionHelpers.setStaticField(IOHook.class, "sHooked", false);
        // The clone is registered with this process first, then bound.
        ProcessRegistry.INSTANCE.initProcess(CLONE, CLONE, 0);
        PluginProcessManager.getInstance().bindApplication();
    }

    private static void idle() throws InterruptedException {
        // Five rounds of running the main looper with short sleeps between give work posted from
        // other threads time to arrive and run.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** An interface object that records each call and answers null/0/false. */
    private <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                calls.add(new Object[]{method.getName(), args});
                Class<?> r = method.getReturnType();
                // A proxy must not return null for an int or boolean method, since unboxing it
                // would throw, so those get 0 or false; every other type, void included, gets
                // null.
                return r == int.class ? (Object) 0 : r == boolean.class ? (Object) false : null;
            }
        }));
    }

    @Test
    public void installedHooksAnswerTheCloneFromTheEngine() throws Throwable {
        // Installs the hooks; getService below then returns the hooked service proxies instead of
        // the device's.
        ProcessHelper.installHooks(context);

        IPackageManager pm = (IPackageManager) ServiceHookHelper.getService("package");
        // The hooked package manager knows the clone, which was installed only through the engine.
        assertEquals(CLONE, pm.getPackageInfo(CLONE, 0L, 0).packageName);
        assertNotNull(ServiceHookHelper.getService("activity"));
        assertNotNull(ServiceHookHelper.getService("clipboard"));
        assertTrue(ActivityThread.mInstrumentation.get(ActivityThread.currentActivityThread.call())
                instanceof com.qihoo.safe.clonemaster.core.hook.proxy.InstrumentationHook);
    }

    @Test
    public void cloneActivityStartOnTheTaskManagerBecomesAStubStart() throws Throwable {
        ProcessHelper.installHooks(context);
        // Reads the hooked task manager out of the singleton; its invocation handler is the hook,
        // reused below over a recorder.
        Object hooked = mirror.android.util.Singleton.get.call(mirror.android.app.ActivityTaskManager.IActivityTaskManagerSingleton.get());
        // The same hooks, here in front of a recorder.
        IActivityTaskManager atm = (IActivityTaskManager) ((BaseHook) Proxy.getInvocationHandler(hooked))
                .createProxy(recorder(IActivityTaskManager.class));

        Intent intent = new Intent().setClassName(CLONE, CLONE + ".Main");
        // Starting the clone's own activity returns 0 from the engine, which starts a stub
        // activity whose record carries the original intent, and nothing reaches the recorder.
        assertEquals(0, atm.startActivity(null, CLONE, null, intent, null, null, null, -1, 0, null, null));
        Intent stub = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(stub.getComponent().getClassName().startsWith("com.qihoo.safe.clonemaster.core.stub."));
        assertEquals(intent.getComponent(), new ActivityStubRecord(stub).intent.getComponent());
        assertTrue(calls.isEmpty());
        // Several activities, started with no result target and no options, go to the engine too.
        assertEquals(0, atm.startActivities(null, CLONE, null, new Intent[]{intent}, new String[]{null}, null, null, 0));
        assertEquals(intent.getComponent(), new ActivityStubRecord(shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedActivity()).intent.getComponent());
        // What the engine leaves to the system goes as the host, its feature id kept.
        atm.startActivity(null, CLONE, "f", new Intent(Intent.ACTION_VIEW), null, null, null, -1, 0, null, null);
        assertEquals(context.getPackageName(), ((Object[]) calls.get(0)[1])[1]);
        assertEquals("f", ((Object[]) calls.get(0)[1])[2]);
    }

    @Test
    public void packageManagerHidesDeviceAppsButNotSystemOnes() throws Throwable {
        // The device holds one ordinary app and one flagged system app.
        final PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        other.applicationInfo = new android.content.pm.ApplicationInfo();
        other.applicationInfo.packageName = other.packageName;
        other.applicationInfo.enabled = true;
        shadowOf(context.getPackageManager()).installPackage(other);
        final PackageInfo system = new PackageInfo();
        system.packageName = "android";
        system.applicationInfo = new android.content.pm.ApplicationInfo();
        system.applicationInfo.flags = android.content.pm.ApplicationInfo.FLAG_SYSTEM;
        system.applicationInfo.enabled = true;
        IPackageManager device = (IPackageManager) Proxy.newProxyInstance(IPackageManager.class.getClassLoader(),
                new Class<?>[]{IPackageManager.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Every call gets the system app's info when its first argument is
                        // "android", the ordinary app's otherwise.
                        return "android".equals(args[0]) ? system : other;
                    }
                });
        IPackageManager pm = (IPackageManager) new PackageManagerHook(context).createProxy(device);

        // The ordinary device app is hidden from the clone and the system app is not, while the
        // installed list shows the clone and leaves the ordinary app out.
        assertNull(pm.getPackageInfo("com.example.other", 0L, 0));
        assertEquals("android", pm.getPackageInfo("android", 0L, 0).packageName);
        List<String> names = new ArrayList<>();
        for (Object info : ((android.content.pm.ParceledListSlice<?>) pm.getInstalledPackages(0L, 0)).getList()) {
            names.add(((PackageInfo) info).packageName);
        }
        assertTrue(names.contains(CLONE));
        assertFalse(names.contains("com.example.other"));
    }

    @Test
    public void activityManagerRoutesBroadcastsAndAnswersBooleans() throws Throwable {
        // A broadcast from the clone to its own package: the hook passes it on with the prefixed
        // action, the package moved into the extra, and the permissions argument (index 8) set to
        // null.
        IActivityManager am = (IActivityManager) new ActivityManagerHooks(context).createProxy(recorder(IActivityManager.class));
        Intent intent = new Intent(CLONE + ".PING").setPackage(CLONE);
        am.broadcastIntentWithFeature(null, null, intent, null, null, 0, null, null, new String[]{"p"}, null, null, 0, null,
                false, false, 0);
        Intent sent = (Intent) ((Object[]) calls.get(0)[1])[2];
        assertNull(((Object[]) calls.get(0)[1])[8]);
        assertEquals(BroadcastRedirector.toCloneAction(CLONE + ".PING"), sent.getAction());
        assertEquals(CLONE, sent.getStringExtra("com.qihoo.safe.clonemaster.core.EXTRA_PACKAGE"));
        assertNull(sent.getPackage());

        // updateConfiguration is answered false by the hook without reaching the recorder, which
        // still holds only the broadcast call.
        assertFalse(am.updateConfiguration(null));
        assertEquals(1, calls.size());
    }

    @Test
    public void pendingIntentOfTheCloneGoesThroughTheHostStub() throws Throwable {
        IActivityManager am = (IActivityManager) new ActivityManagerHooks(context).createProxy(recorder(IActivityManager.class));
        Intent[] intents = {new Intent(CLONE + ".PING").setPackage(CLONE), new Intent(CLONE + ".PONG").setPackage(CLONE)};
        // Request code 5 and two intents, each with its own resolved type.
        am.getIntentSenderWithFeature(1, CLONE, null, null, null, 5, intents, new String[]{"text/plain", "image/png"},
                android.app.PendingIntent.FLAG_UPDATE_CURRENT, null, 0);
        Object[] args = (Object[]) calls.get(0)[1];
        assertEquals(context.getPackageName(), args[1]);
        // The request code becomes the hash of "package:code", so the same code from two clones
        // gives different values under one host unless the hashes collide.
        assertEquals((CLONE + ":5").hashCode(), args[5]);
        // UPDATE_CURRENT is replaced by CANCEL_CURRENT, and each intent is aimed at the host's
        // PendingIntentStubReceiver.
        assertEquals(android.app.PendingIntent.FLAG_CANCEL_CURRENT, args[8]);
        assertEquals(com.qihoo.safe.clonemaster.core.stub.PendingIntentStubReceiver.class.getName(),
                ((Intent[]) args[6])[0].getComponent().getClassName());
        // Each intent keeps its own resolved type.
        assertEquals("text/plain", ((Intent[]) args[6])[0].getType());
        assertEquals("image/png", ((Intent[]) args[6])[1].getType());
    }

    @Test
    public void serviceStubNamesTheHostForTheClone() throws Throwable {
        IClipboard clipboard = (IClipboard) new ServiceHookHelper.ServiceStubHook(context)
                .createProxy(recorder(IClipboard.class));
        // The first argument, the calling package, goes on as the host instead of the clone.
        clipboard.hasClipboardText(CLONE, null, 0, 0);
        assertEquals(context.getPackageName(), ((Object[]) calls.get(0)[1])[0]);
    }

    @Test
    public void providerOfTheSystemSeesTheHostAsCaller() throws Throwable {
        // Hooking the settings provider over a recorder; the query's AttributionSource names the
        // clone, and the source passed on names the host.
        android.content.IContentProvider provider = (android.content.IContentProvider) ServiceHookHelper.hookProvider(
                context, "settings", recorder(android.content.IContentProvider.class));
        android.content.AttributionSource clone = new android.content.AttributionSource.Builder(android.os.Process.myUid())
                .setPackageName(CLONE).build();
        provider.query(clone, android.net.Uri.parse("content://settings/system"), null, null, null);
        android.content.AttributionSource seen = (android.content.AttributionSource) ((Object[]) calls.get(0)[1])[0];
        assertEquals(context.getPackageName(), seen.getPackageName());

        // A download the clone aims at the system cache goes to the external storage instead.
        android.content.IContentProvider downloads = (android.content.IContentProvider) ServiceHookHelper.hookProvider(
                context, "downloads", recorder(android.content.IContentProvider.class));
        android.content.ContentValues values = new android.content.ContentValues();
        // The destination 5 the clone sends is replaced with 0 before the insert goes on to the
        // provider.
        values.put("destination", 5);
        downloads.insert(clone, android.net.Uri.parse("content://downloads/my_downloads"), values, null);
        assertEquals(Integer.valueOf(0), ((android.content.ContentValues) ((Object[]) calls.get(1)[1])[2]).getAsInteger("destination"));
    }

    @Test
    public void interceptorOfANamedPackageDropsItsServiceArgs() throws Exception {
        // Only this one package has an interceptor for the test.
        InterceptorRegistry.initWithPackages(Collections.singleton("com.badoo.mobile"));
        Handler target = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                calls.add(new Object[]{msg});
            }
        };
        // Wraps the target handler and is enabled, so it inspects messages before the target gets
        // them.
        PluginCallbackHandler handler = new PluginCallbackHandler(target, null);
        handler.setEnabled(true);
        java.lang.reflect.Constructor<?> ctor = Class.forName("android.app.ActivityThread$ServiceArgsData").getDeclaredConstructor();
        ctor.setAccessible(true);
        Object data = ctor.newInstance();
        com.qihoo.safe.clonemaster.core.reflect.ReflectUtils.setField(data, "args",
                new Intent().addCategory("com.badoo.service.repeatingalarm"));
        // A message with what 115 whose service args carry that package's category is consumed
        // (true) and never reaches the target; the same message with a plain intent is passed on.
        assertTrue(handler.handleMessage(Message.obtain(target, 115, data)));
        assertTrue(calls.isEmpty());
        com.qihoo.safe.clonemaster.core.reflect.ReflectUtils.setField(data, "args", new Intent());
        handler.handleMessage(Message.obtain(target, 115, data));
        assertEquals(1, calls.size());
    }

    @Test
    public void boundCloneProcessRedirectsTheCloneDataPath() {
        // Binding makes a path under the device data dir for the clone map into the engine's data
        // dir for it, while another app's path is left alone.
        bindClone();
        String dataDir = PluginEnvironment.getPluginDataDir(CLONE).getPath();
        assertEquals(dataDir + "/files/a", IOHook.getRedirectedPath(Environment.getDataDirectory() + "/data/" + CLONE + "/files/a"));
        assertEquals("/data/data/com.example.other/x", IOHook.getRedirectedPath("/data/data/com.example.other/x"));
    }

    @Test
    public void launcherSettingsProviderIsInstalledAfterTheCloneApplicationIsCreated() {
        // Both flags are static and outlive earlier tests, so they are reset before binding.
        CloneApp.created = Settings.afterApplication = false;
        bindClone();
        assertTrue(Settings.afterApplication);
        assertNotNull(PluginProcessManager.getInstance().getLocalProvider(CLONE + ".settings"));
    }

    @Test
    public void cloneAccountsGoToTheEngineAndOtherAccountCallsToTheSystem() throws Throwable {
        ProcessHelper.installHooks(context);
        // What the clone's AccountManager calls (Robolectric's AccountManager answers from its shadow).
        IAccountManager accounts = (IAccountManager) ServiceHookHelper.getService("account");
        // Two accounts of one type added by the clone land in the engine's AccountService for user
        // 0, in the order added; removing the first leaves only the second in the clone's own
        // listing.
        Account a = new Account("a@example.com", "com.example.mail");
        Account b = new Account("b@example.com", "com.example.mail");
        assertTrue(accounts.addAccountExplicitly(a, "secret", null, CLONE));
        assertTrue(accounts.addAccountExplicitly(b, "secret", null, CLONE));
        assertArrayEquals(new Account[]{a, b}, AccountService.getInstance().getAccountsByType(0, "com.example.mail"));
        assertTrue(accounts.removeAccountExplicitly(a));
        assertArrayEquals(new Account[]{b}, accounts.getAccountsAsUser("com.example.mail", 0, CLONE));

        // A call the engine's client does not offer goes on to the system, as the host's.
        IAccountManager system = (IAccountManager) new AccountManagerHook(context).createProxy(recorder(IAccountManager.class));
        // A call the hook forwards to the recorder has its package argument (index 1) changed to
        // the host.
        system.getAccountsByTypeForPackage("com.example.mail", CLONE, CLONE);
        assertEquals(context.getPackageName(), ((Object[]) calls.get(0)[1])[1]);
    }

    @Test
    @Config(shadows = CloneEngineTest.HookedActivityManager.class)
    public void cloneJobsGoToTheEngineAndTheDueOneRunsTheClonesJobService() throws Throwable {
        ProcessHelper.installHooks(context);
        // The clone's JobService hands its binder back through the hooked activity manager.
        CloneEngineTest.HookedActivityManager.hooked = (IActivityManager) new ActivityManagerHooks(context)
                .createProxy(ReflectionHelpers.createNullProxy(IActivityManager.class));
        // What the clone's JobScheduler calls (Robolectric's JobScheduler answers from its shadow).
        IJobScheduler jobs = (IJobScheduler) ServiceHookHelper.getService("jobscheduler");
        ComponentName service = new ComponentName(CLONE, CLASSES + "CloneJob");
        // Job 1 is an hour away and job 2 is due at once; both are held by the engine's
        // JobSchedulerService, and cancelling 1 leaves only 2.
        assertEquals(JobScheduler.RESULT_SUCCESS, jobs.schedule(null, new JobInfo.Builder(1, service).setMinimumLatency(3600000).build()));
        jobs.schedule(null, new JobInfo.Builder(2, service).setOverrideDeadline(0).build());
        assertEquals(2, JobSchedulerService.getInstance().getAllPendingJobs().size());
        jobs.cancel(null, 1);
        List<JobInfo> pending = JobSchedulerService.getInstance().getAllPendingJobs();
        assertEquals(1, pending.size());
        assertEquals(2, pending.get(0).getId());

        // Job 2 is due: the system starts the engine's JobService for it, which runs the clone's.
        CloneJob.started = null;
        // Only the job id, 2, is given; every other parameter is null, zero or false.
        JobParameters params = new JobParameters(null, null, 2, null, null, null, 0, false, false, false, null, null, null);
        // The engine's stub service reports the job as still running (true); idling lets it reach
        // and start the clone's CloneJob.
        assertTrue(Robolectric.setupService(JobStubService.class).onStartJob(params));
        idle();
        assertEquals(2, CloneJob.started.getJobId());
    }

    /** The clone's Application. */
    public static class CloneApp extends android.app.Application {
        /**
         * Static so Settings can read it when the provider is created, with no reference to the
         * application.
         */
        static boolean created;

        @Override
        public void onCreate() {
            created = true;
        }
    }

    /** The clone's settings provider: notes whether the clone's Application was created before it. */
    public static class Settings extends android.content.ContentProvider {
        static boolean afterApplication;

        @Override
        public boolean onCreate() {
            // Copies the flag at provider creation, which records whether the application was
            // created first.
            afterApplication = CloneApp.created;
            return true;
        }

        public android.database.Cursor query(android.net.Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        public String getType(android.net.Uri uri) {
            return null;
        }

        public android.net.Uri insert(android.net.Uri uri, android.content.ContentValues values) {
            return null;
        }

        public int delete(android.net.Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(android.net.Uri uri, android.content.ContentValues values, String s, String[] a) {
            return 0;
        }
    }

    /** The clone's JobService: keeps the parameters of the job it ran. */
    public static class CloneJob extends android.app.job.JobService {
        static JobParameters started;

        @Override
        public boolean onStartJob(JobParameters params) {
            started = params;
            // Returning false ends the job at once, with no work left running.
            return false;
        }

        @Override
        public boolean onStopJob(JobParameters params) {
            return false;
        }
    }
}
