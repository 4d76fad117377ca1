/*
 * End-to-end Robolectric tests of the clone engine, run against a clone package installed before
 * each test from the APK that CloneApk builds. installClone names the single test process as the
 * server, starts ServiceHub, installs the APK, and waits until installation and its follow-up work
 * settle. restoreProcess clears the PluginProcessManager kill flag and renames the process back
 * afterwards. Tests drive ProcessRegistry as the hooks would and play Android's part by building
 * stub activities, feeding a hooked handler and shadowing system services. They then check the
 * stub a start produces, the clone component it unwraps to, and the records the registry keeps or
 * drops.
 */
package com.qihoo.safe.clonemaster.core.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityClient;
import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.IActivityClientController;
import android.app.IActivityTaskManager;
import android.app.IServiceConnection;
import android.app.LoadedApk;
import android.app.servertransaction.ClientTransaction;
import android.app.servertransaction.LaunchActivityItem;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v7.widget.RecyclerView;
import android.window.ActivityWindowInfo;

import com.qihoo.safe.clonemaster.LoadingActivity;
import com.qihoo.safe.clonemaster.MainActivity;
import com.qihoo.safe.clonemaster.R;
import com.qihoo.safe.clonemaster.core.CrashHandler;
import com.qihoo.safe.clonemaster.core.EngineTestSupport;
import com.qihoo.safe.clonemaster.core.activity.clone.CloneActivity;
import com.qihoo.safe.clonemaster.core.activity.clone.CloneReceiver;
import com.qihoo.safe.clonemaster.core.activity.clone.CloneService;
import com.qihoo.safe.clonemaster.core.bootstrap.PluginProcessManager;
import com.qihoo.safe.clonemaster.core.broadcast.BroadcastRedirector;
import com.qihoo.safe.clonemaster.core.core.ActivityThreadHolder;
import com.qihoo.safe.clonemaster.core.core.ProcessHelper;
import com.qihoo.safe.clonemaster.core.hook.activitymanager.ActivityManagerHooks;
import com.qihoo.safe.clonemaster.core.hook.proxy.PluginCallbackHandler;
import com.qihoo.safe.clonemaster.core.install.InstallationCallback;
import com.qihoo.safe.clonemaster.core.install.PackageManagerHelper;
import com.qihoo.safe.clonemaster.core.provider.ContentProviderProxy;
import com.qihoo.safe.clonemaster.core.service.ServiceHub;
import com.qihoo.safe.clonemaster.core.stub.ActivityStub;
import com.qihoo.safe.clonemaster.core.stub.ActivityStubRecord;
import com.qihoo.safe.clonemaster.core.stub.PendingIntentStubActivity;
import com.qihoo.safe.clonemaster.core.stub.ShortcutProxyActivity;
import com.qihoo.safe.clonemaster.launcher.Clones;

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
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowActivityTaskManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import mirror.framework.app.ActivityThreadRef;

/**
 * A clone installed from an APK made for the purpose (its classes are in clone/), run by the engine:
 * its process, activity, services, provider, receiver, PendingIntent and its end.
 */
@RunWith(RobolectricTestRunner.class)
public class CloneEngineTest {
    /**
     * Extra key the engine uses to carry a clone's intent inside a stub or PendingIntent intent;
     * it must equal the engine's own key for lookups to succeed.
     */
    private static final String EXTRA_TARGET_INTENT = "com.qihoo.safe.clonemaster.core.EXTRA_TARGET_INTENT";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private String processName;

    /** The engine's server runs in this test's one process; the clone is installed through it. */
    @Before
    public void installClone() throws Exception {
        // Read before any rename, since runAsProcess changes what getProcessName reports.
        processName = ProcessHelper.getProcessName();
        // The install goes through the server side, so the process takes the server's name before
        // ServiceHub starts and the install begins.
        EngineTestSupport.runAsProcess(context.getPackageName() + ".SVR");
        ServiceHub.init(context); // the engine's start for this test's application
        File apk = CloneApk.build(folder.getRoot());
        // Install flags are 0 and the callback ignores every event; the wait below polls the
        // install state instead of listening here.
        PackageManagerHelper.getInstance().installPackage(apk.getPath(), 0, new InstallationCallback.Stub() {
            public void onProgress(String name, int progress) {
            }

            public void onFinished(String name) {
            }

            public void onError(String name, int code) {
            }
        });
        // Returns once the package reads installed, is no longer installing, and no service
        // connection is left bound, then idles past the engine's 2 s delay.
        EngineTestSupport.awaitClone(CloneApk.PACKAGE);
    }

    /**
     * A stub process binds the clone when its first component runs (its message hook does it), and
     * goes by the clone's process name from then on.
     */
    private static void bindCloneProcess(String processName) {
        // After bindApplication the process belongs to the clone; the bound data's processName is
        // then set to the name given, so later reads of the process name see that name.
        PluginProcessManager.getInstance().bindApplication();
        ActivityThreadRef.AppBindData.processName.set(
                ActivityThreadRef.mBoundApplication.get(ActivityThreadHolder.getActivityThread()), processName);
    }

    /** The process's name and the client's kill flag are as the tests that follow expect them. */
    @After
    public void restoreProcess() throws Exception {
        // killing is private, hence reflection; killingThePackageEndsItsRecords sets it on the
        // shared singleton, and left set it would carry into later tests.
        Field killing = PluginProcessManager.class.getDeclaredField("killing");
        killing.setAccessible(true);
        killing.setBoolean(PluginProcessManager.getInstance(), false);
        EngineTestSupport.runAsProcess(processName);
    }

    /**
     * Five rounds of running queued main-looper work, each followed by a 20 ms sleep (about 100 ms
     * in all), so work posted while a round runs also gets its turn.
     */
    private static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Keeps only the registry's processes whose package list holds the clone; tests take the first
     * one as the clone's process.
     */
    private List<ProcessRecord> cloneProcesses() {
        List<ProcessRecord> processes = new ArrayList<ProcessRecord>();
        for (ProcessRecord record : ProcessRegistry.INSTANCE.getAllProcesses()) {
            if (record.packages.contains(CloneApk.PACKAGE)) {
                processes.add(record);
            }
        }
        return processes;
    }

    private Intent nextStartedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The stub start that LoadingActivity, started as the launcher or a shortcut starts it, makes for the clone. */
    private Intent stubStartedByLoading(Intent loadingIntent) throws Exception {
        Activity loading = Robolectric.buildActivity(LoadingActivity.class, loadingIntent).setup().get();
        // Waits at most 20 idle rounds, about 2 s of sleeps, for LoadingActivity to finish;
        // whatever it started last is then taken as the stub start.
        for (int i = 0; i < 20 && !loading.isFinishing(); i++) {
            idle();
        }
        return nextStartedActivity();
    }

    /** The stub's manifest entry runs it in the clone's stub process; returns that process's name. */
    private String assertStubOfCloneProcess(Intent stub) throws Exception {
        String process = context.getPackageManager().getActivityInfo(stub.getComponent(), 0).processName;
        // The stub process name is the host package plus .P and the clone process's virtualId
        // padded to two digits; for example, virtualId 7 gives the host package followed by .P07.
        assertEquals(String.format(Locale.US, "%s.P%02d", context.getPackageName(), cloneProcesses().get(0).virtualId), process);
        return process;
    }

    @Test
    public void launchRunsTheCloneActivityInAStubProcessThroughTheStubActivity() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(CloneApk.PACKAGE);
        // 0 means the engine took the start, which also creates the clone's process record that
        // the following checks read.
        assertEquals(0, ProcessRegistry.INSTANCE.startActivity(launch, null, null, null, -1));

        ProcessRecord process = cloneProcesses().get(0);
        // The process manager's info, the record found by pid and the registry's clone record must
        // all describe the same process.
        assertEquals(process.virtualId, PluginProcessManager.getInstance().getProcessInfo().virtualId);
        assertEquals(process, ProcessRegistry.INSTANCE.getProcess(process.pid));
        Intent stub = nextStartedActivity();
        assertStubOfCloneProcess(stub);
        // ActivityStubRecord reads back the clone's ActivityInfo and intent that the engine packed
        // into the stub intent.
        ActivityStubRecord record = new ActivityStubRecord(stub);
        assertEquals(CloneActivity.class.getName(), record.info.name);

        // In the stub process, bound to the clone, the stub hands the clone's intent back to the host.
        bindCloneProcess(record.info.processName);
        // Creating ActivityStub with the stub intent must make it start the clone's intent, which
        // the shadow then records as the next started activity.
        Robolectric.buildActivity(ActivityStub.class, stub).create();
        Intent target = nextStartedActivity();
        assertEquals(CloneApk.PACKAGE, target.getPackage());
        // Builds the activity from the class the record names, as ActivityThread would once the
        // stub had been swapped for the clone.
        Activity activity = Robolectric.buildActivity(
                Class.forName(record.info.name).asSubclass(Activity.class), target).create().get();
        assertTrue(activity instanceof CloneActivity);
    }

    /**
     * A ContentProviderClient as on a device, calling the provider it was made for; Robolectric's
     * own answers only for a provider Robolectric made.
     */
    @Implements(ContentProviderClient.class)
    public static class DeviceProviderClient {
    }

    @Test
    @Config(shadows = DeviceProviderClient.class)
    public void cloneProviderAnswersThroughTheProxyOnceLaunchStartedItsProcess() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(CloneApk.PACKAGE);
        assertEquals(0, ProcessRegistry.INSTANCE.startActivity(launch, null, null, null, -1));
        // One launch must leave exactly one clone process; the provider query below relies on that
        // process running.
        assertEquals(1, cloneProcesses().size());

        Uri items = Uri.parse("content://" + CloneApk.PACKAGE + ".data/items");
        Cursor cursor = context.getContentResolver().query(
                ContentProviderProxy.wrapUri(items.getAuthority(), items), null, null, null, null);
        assertTrue(cursor.moveToFirst());
        // The test expects the clone provider to answer with the queried URI in column 0, which
        // shows the query reached it unchanged.
        assertEquals(items.toString(), cursor.getString(0));
        // A provider no clone declares gets no answer, not a crash.
        Uri none = Uri.parse("content://com.example.none/items");
        assertNull(context.getContentResolver().query(ContentProviderProxy.wrapUri(none.getAuthority(), none), null, null, null, null));
    }

    @Test
    public void tapOnACloneTileLaunchesTheCloneActivityFromTheStubLaunchTransaction() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.grid);
        // Waits until the grid shows the installed clone's tile before tapping position 0.
        Clones.waitForTile(grid);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The tile starts LoadingActivity; running that activity yields the stub start for the
        // clone.
        Intent stub = stubStartedByLoading(shadowOf(main).getNextStartedActivity());
        // Android runs the stub in its manifest entry's process: the clone's, where the hook swaps it.
        EngineTestSupport.runAsProcess(assertStubOfCloneProcess(stub));
        assertTrue(ProcessHelper.isPluginProcess());

        // Android hands the stub start to the main thread's handler, hooked by the engine, as EXECUTE_TRANSACTION (159).
        final List<LaunchActivityItem> launched = new ArrayList<LaunchActivityItem>();
        // Plays the main thread's handler: handleMessage records the launch item it receives,
        // which shows whether the hook swapped the stub for the clone before passing the message
        // on.
        Handler host = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                launched.add((LaunchActivityItem) ((ClientTransaction) msg.obj).getCallbacks().get(0));
            }
        };
        // The hook wraps host and must be enabled, or it would leave the message untouched.
        PluginCallbackHandler hook = new PluginCallbackHandler(host, null);
        hook.setEnabled(true);
        // Installed as host's Handler.mCallback, the hook sees each message before handleMessage
        // does.
        mirror.android.os.Handler.mCallback.set(host, hook);
        ClientTransaction transaction = ClientTransaction.obtain(null);
        Binder token = new Binder();
        // The launch item carries the stub intent and the stub's ActivityInfo, as Android would
        // fill them from the manifest entry; the remaining arguments are nulls and defaults.
        transaction.addTransactionItem(LaunchActivityItem.obtain(token, stub, 0,
                context.getPackageManager().getActivityInfo(stub.getComponent(), 0), new Configuration(), new Configuration(),
                0, null, null, 0, null, null, null, null, null, true, null, null, null, null, false, null, null,
                new ActivityWindowInfo()));
        host.sendMessage(Message.obtain(host, 159, transaction));
        idle();

        // Read by reflection from the item handleMessage received; after the hook, both must name
        // the clone's activity rather than the stub.
        ActivityInfo info = ReflectionHelpers.getField(launched.get(0), "mInfo");
        Intent intent = ReflectionHelpers.getField(launched.get(0), "mIntent");
        assertEquals(CloneActivity.class.getName(), info.name);
        assertEquals(new ComponentName(CloneApk.PACKAGE, CloneActivity.class.getName()), intent.getComponent());
        // During the swap the registry must have tied the launch token to the clone component.
        assertEquals(intent.getComponent(), ProcessRegistry.INSTANCE.getActivityForToken(token));
        // The host's part, as ActivityThread: the activity of the message's class, with its intent.
        Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).create().get();
        assertTrue(activity instanceof CloneActivity);
    }

    /** The system's activity task manager: Robolectric's, which records each activity start it is given. */
    @Implements(android.app.ActivityTaskManager.class)
    public static class RecordingTaskManager extends ShadowActivityTaskManager {
        /**
         * Static and shared between tests, so each test that uses this shadow clears it first.
         */
        static final List<Object[]> starts = new ArrayList<Object[]>();

        @Implementation
        protected static IActivityTaskManager getService() {
            // Wraps Robolectric's own service in a proxy that records the arguments of each
            // startActivity and then forwards every call unchanged.
            IActivityTaskManager system = ShadowActivityTaskManager.getService();
            return (IActivityTaskManager) Proxy.newProxyInstance(IActivityTaskManager.class.getClassLoader(),
                    new Class<?>[]{IActivityTaskManager.class}, (proxy, method, args) -> {
                        if (method.getName().equals("startActivity")) {
                            starts.add(args);
                        }
                        return method.invoke(system, args);
                    });
        }
    }

    @Test
    @Config(shadows = RecordingTaskManager.class)
    public void aCloneActivityStartedForAResultGivesItToTheCaller() throws Exception {
        CloneActivity caller = Robolectric.buildActivity(CloneActivity.class).create().get();
        Intent pick = new Intent().setClassName(CloneApk.PACKAGE, CloneActivity.class.getName());
        RecordingTaskManager.starts.clear();
        // What the clone's startActivityForResult(pick, 7) hands the engine through its hooks.
        assertEquals(0, ProcessRegistry.INSTANCE.startActivity(pick, caller.getActivityToken(), null, null, 7));

        // IActivityTaskManager.startActivity(caller, package, feature, intent, type, resultTo, resultWho, requestCode, ...)
        Object[] start = RecordingTaskManager.starts.get(0);
        // This is the stub the engine built, not the clone's intent; ActivityStubRecord unpacks
        // the clone's intent from it.
        Intent stub = (Intent) start[3];
        Intent target = new ActivityStubRecord(stub).intent;
        assertEquals(pick.getComponent(), target.getComponent());
        assertEquals(0, stub.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK); // a new task would cancel the result
        // Android's part: the swapped stub's activity gives its result to resultTo's activity, for the request code.
        Activity picked = Robolectric.buildActivity(CloneActivity.class, target).create().get();
        picked.setResult(Activity.RESULT_OK);
        picked.finish();
        // resultTo must be the caller's token, so that Android can route the result back to the
        // caller.
        assertSame(caller.getActivityToken(), start[5]);
        // start[7] is the request code 7 given above; handing it and the picked activity's
        // RESULT_OK to the caller must put both into its results list.
        shadowOf(caller).callOnActivityResult((Integer) start[7], shadowOf(picked).getResultCode(), null);
        assertEquals(Arrays.asList(7, Activity.RESULT_OK), caller.results);
    }

    @Test
    public void disablingAComponentFinishesItsRunningActivity() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(CloneApk.PACKAGE);
        ProcessRegistry.INSTANCE.startActivity(launch, null, null, null, -1);
        // The stub from this launch supplies the clone activity's info and intent, which are then
        // reported as the created activity.
        ActivityStubRecord record = new ActivityStubRecord(nextStartedActivity());
        ComponentName activity = new ComponentName(CloneApk.PACKAGE, record.info.name);
        Binder token = new Binder();
        // As the instrumentation hook reports the clone's activity created from the launcher (no caller).
        ProcessRegistry.INSTANCE.onActivityCreate(null, activity, token, record.info, record.intent, null, 1, 0, 0);
        List<Object[]> finished = new ArrayList<Object[]>();
        // Swaps in a controller proxy that records the arguments of each finishActivity call; the
        // system's controller is kept so it can be put back.
        IActivityClientController system = ActivityClient.setActivityClientController((IActivityClientController)
                Proxy.newProxyInstance(IActivityClientController.class.getClassLoader(), new Class<?>[]{IActivityClientController.class},
                        (proxy, method, args) -> method.getName().equals("finishActivity") && finished.add(args)));
        // The finally block restores the system controller and puts the component back to its
        // default state, so later tests see it enabled.
        try {
            PackageManagerHelper.getInstance().setComponentEnabledSetting(activity, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        } finally {
            ActivityClient.setActivityClientController(system);
            PackageManagerHelper.getInstance().setComponentEnabledSetting(activity, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, 0);
        }
        // The first finishActivity argument is the token reported at creation, which shows that
        // disabling the component finished that very activity.
        assertSame(token, finished.get(0)[0]);
    }

    @Test
    public void aStartedProcessIsFoundAgain() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(CloneApk.PACKAGE);
        ProcessRegistry.INSTANCE.startActivity(launch, null, null, null, -1);
        ProcessRecord first = cloneProcesses().get(0);
        // A second launch of the same package must reuse the running record instead of starting
        // another.
        ProcessRegistry.INSTANCE.startActivity(launch, null, null, null, -1);

        assertEquals(1, cloneProcesses().size());
        assertEquals(first.virtualId, cloneProcesses().get(0).virtualId);
        // The registry maps the record's pid back to the record's virtual uid.
        assertEquals(first.uid, ProcessRegistry.INSTANCE.getVUidByPid(first.pid));
    }

    @Test
    public void cloneServiceIsCreatedAndStoppedInItsProcess() throws Exception {
        // CloneService keeps static state, reset here so values left by an earlier test cannot
        // satisfy this one.
        CloneService.created = null;
        CloneService.destroyed = false;
        Intent service = new Intent().setClassName(CloneApk.PACKAGE, CloneService.class.getName());
        // The engine answers with the clone component when it takes the start, and with null when
        // it leaves the start to the system.
        assertEquals(service.getComponent(), ProcessRegistry.INSTANCE.startService(null, service, null));
        // Binding the process as the clone lets the queued service start run in it during the idle
        // that follows.
        bindCloneProcess(CloneApk.PACKAGE);
        idle();
        assertNotNull(CloneService.created);
        assertEquals(CloneApk.PACKAGE, CloneService.created.getApplicationInfo().packageName);
        assertEquals(1, ProcessRegistry.INSTANCE.getServices(0, 0).toList().size());

        // 1 counts the one service stopped; the idle after it lets the service's destruction run.
        assertEquals(1, ProcessRegistry.INSTANCE.stopService(null, service, null));
        idle();
        assertTrue(CloneService.destroyed);
    }

    /** The clone process's activity manager, hooked by the engine; Robolectric's own getService answers nothing. */
    @Implements(ActivityManager.class)
    public static class HookedActivityManager extends ShadowActivityManager {
        /**
         * Set by the test to the engine's proxy before anything asks ActivityManager for its
         * service.
         */
        public static android.app.IActivityManager hooked;

        @Implementation
        protected static android.app.IActivityManager getService() {
            return hooked;
        }
    }

    @Test
    @Config(shadows = HookedActivityManager.class)
    public void cloneServiceIsBoundAndUnboundThroughTheHookedActivityManager() throws Exception {
        CloneService.destroyed = false;
        final IBinder[] bound = new IBinder[1];
        ServiceConnection connection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                bound[0] = service;
            }

            public void onServiceDisconnected(ComponentName name) {
            }
        };
        android.app.IActivityManager am = HookedActivityManager.hooked = (android.app.IActivityManager)
                new ActivityManagerHooks(context).createProxy(ReflectionHelpers.createNullProxy(android.app.IActivityManager.class));
        // What the clone's Context.bindService hands the activity manager on this host.
        LoadedApk apk = ActivityThread.currentActivityThread().peekPackageInfo(context.getPackageName(), true);
        // Turns the ServiceConnection into the IServiceConnection Android would pass along; the
        // engine later delivers the clone's binder through it.
        IServiceConnection dispatcher = apk.getServiceDispatcher(connection, context, new Handler(Looper.getMainLooper()), Context.BIND_AUTO_CREATE);
        Intent service = new Intent().setClassName(CloneApk.PACKAGE, CloneService.class.getName());
        // Returns 1 when the engine takes the bind; the service is created only once the process
        // is bound as the clone below.
        assertEquals(1, am.bindServiceInstance(null, null, service, null, dispatcher, Context.BIND_AUTO_CREATE, null, CloneApk.PACKAGE, 0));
        bindCloneProcess(CloneApk.PACKAGE);
        idle();
        // The connection must receive CloneService's own binder instance.
        assertSame(CloneService.BINDER, bound[0]);

        // forgetServiceDispatcher yields the dispatcher used for the bind, so unbindService can
        // find it; with that bind gone, the service is destroyed.
        assertTrue(am.unbindService(apk.forgetServiceDispatcher(context, connection)));
        idle();
        assertTrue(CloneService.destroyed);
    }

    @Test
    public void activityPendingIntentGoesThroughTheStub() throws Exception {
        // The mode is engine-wide state that can outlast a test, so it is switched off to keep the
        // PendingIntent from being held back.
        ProcessRegistry.INSTANCE.enableNotDisturbMode(false);
        Intent target = new Intent().setClassName(CloneApk.PACKAGE, CloneActivity.class.getName());
        Intent pending = new Intent(context, PendingIntentStubActivity.class).putExtra(EXTRA_TARGET_INTENT, target);

        // Creating the stub activity forwards its target, which comes out as a stub start aimed at
        // the clone's process.
        Robolectric.buildActivity(PendingIntentStubActivity.class, pending).create();

        Intent stub = nextStartedActivity();
        assertStubOfCloneProcess(stub);
        assertEquals(target.getComponent(), new ActivityStubRecord(stub).intent.getComponent());
    }

    @Test
    public void killingThePackageEndsItsRecords() throws Exception {
        Intent service = new Intent().setClassName(CloneApk.PACKAGE, CloneService.class.getName());
        ProcessRegistry.INSTANCE.startService(null, service, null);
        bindCloneProcess(CloneApk.PACKAGE);
        Binder sender = new Binder();
        // Registers a PendingIntent record for the clone, so the kill can be shown to drop it
        // along with the service.
        ProcessRegistry.INSTANCE.addPendingIntent(sender, CloneApk.PACKAGE, new Intent[]{service});
        idle();

        // With a running service and a PendingIntent on record, killApplication returns true. It
        // must then leave no services and no PendingIntent, and mark the process manager as
        // killing.
        assertTrue(ProcessRegistry.INSTANCE.killApplication(CloneApk.PACKAGE));
        idle();

        assertTrue(ProcessRegistry.INSTANCE.getServices(0, 0).toList().isEmpty());
        assertNull(ProcessRegistry.INSTANCE.getPendingIntent(sender));
        assertTrue(PluginProcessManager.getInstance().isKillingProcess());
    }

    @Test
    public void anIntentNoCloneAnswersIsLeftToTheSystem() {
        // -1 from startActivity and null from startService are the engine's answers for an intent
        // that no clone resolves.
        assertEquals(-1, ProcessRegistry.INSTANCE.startActivity(new Intent("com.example.NOBODY"), null, null, null, -1));
        assertNull(ProcessRegistry.INSTANCE.startService(null, new Intent("com.example.NOBODY"), null));
    }

    @Test
    public void homeScreenShortcutOpensTheCloneItNames() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(CloneApk.PACKAGE);
        // The shortcut carries the launch intent as a URI string; ShortcutProxyActivity has to
        // parse it back to find the package.
        Intent shortcut = new Intent(context, ShortcutProxyActivity.class)
                .putExtra("com.qihoo.safe.clonemaster.core.EXTRA_TARGET_INTENT_URI", launch.toUri(0));

        Robolectric.buildActivity(ShortcutProxyActivity.class, shortcut).create();

        Intent loading = nextStartedActivity();
        // The shortcut goes through LoadingActivity first, which is told the package and that the
        // launch came from a shortcut.
        assertEquals("com.qihoo.safe.clonemaster.LoadingActivity", loading.getComponent().getClassName());
        assertEquals(CloneApk.PACKAGE, loading.getStringExtra("com.qihoo.safe.clonemaster.core.EXTRA_PACKAGE"));
        assertEquals("shortcut", loading.getStringExtra("com.qihoo.safe.clonemaster.core.LAUNCHED_FROM"));
        assertStubOfCloneProcess(stubStartedByLoading(loading));
    }

    /**
     * Hands intent to each receiver registered for it, as the system would; the test's own delivery
     * needs a library the build does not hold (Guava's failureaccess).
     */
    private void deliver(Intent intent) {
        // Matches each registered receiver's filter against the intent and calls onReceive
        // directly, so every matching receiver gets it in registration order.
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().match(context.getContentResolver(), intent, false, "test") >= 0) {
                wrapper.getBroadcastReceiver().onReceive(context, intent);
            }
        }
    }

    @Test
    public void staticReceiverOfTheCloneGetsItsBroadcast() throws Exception {
        ProcessRegistry.INSTANCE.enableNotDisturbMode(false);
        // Registers the clone's manifest receivers and marks the manager ready before any
        // broadcast is delivered.
        ReceiverManager.getInstance().registerReceivers(CloneApk.PACKAGE);
        ReceiverManager.getInstance().setReady(true);
        // A static list shared by every CloneReceiver, cleared so only this test's deliveries are
        // counted.
        CloneReceiver.received.clear();

        // What ProcessRegistry.sendBroadcastAsUser sends for the clone's broadcast.
        deliver(BroadcastRedirector.redirectIntent(new Intent(CloneApk.PACKAGE + ".PING").putExtra("n", 3)));
        idle();

        assertEquals(1, CloneReceiver.received.size());
        // The clone's receiver gets the original intent back, with its extra n=3.
        assertEquals(3, CloneReceiver.received.get(0).getIntExtra("n", 0));
        ReceiverManager.getInstance().unregisterReceivers(CloneApk.PACKAGE);
    }

    @Test
    public void aBroadcastToTheClonesOwnPackageReachesNoOtherClone() throws Exception {
        String other = "com.example.other";
        // A second clone that declares the same receiver class on the first clone's PING action,
        // so both packages write into CloneReceiver.received.
        PackageManagerHelper.getInstance().installPackage(EngineTestSupport.buildApk(new File(folder.newFolder(), "other.apk"),
                "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + other + "\"><application>"
                + "<receiver android:name=\"" + CloneApk.CLASSES + "CloneReceiver\"><intent-filter><action android:name=\"" + CloneApk.PACKAGE
                + ".PING\"/></intent-filter></receiver></application></manifest>").getPath(), 0, null);
        EngineTestSupport.awaitClone(other);
        ProcessRegistry.INSTANCE.enableNotDisturbMode(false);
        ReceiverManager.getInstance().registerReceivers(CloneApk.PACKAGE);
        ReceiverManager.getInstance().registerReceivers(other);
        ReceiverManager.getInstance().setReady(true);
        CloneReceiver.received.clear();

        // The broadcast is limited to the first clone's package, so only one of the two registered
        // receivers may act on it.
        deliver(BroadcastRedirector.redirectIntent(new Intent(CloneApk.PACKAGE + ".PING").setPackage(CloneApk.PACKAGE)));
        idle();

        // One entry, not two, shows that the other clone's receiver was skipped.
        assertEquals(1, CloneReceiver.received.size());
        ReceiverManager.getInstance().unregisterReceivers(CloneApk.PACKAGE);
        ReceiverManager.getInstance().unregisterReceivers(other);
    }

    @Test
    public void aCrashReportStopsThePackagesServices() throws Exception {
        Intent service = new Intent().setClassName(CloneApk.PACKAGE, CloneService.class.getName());
        ProcessRegistry.INSTANCE.startService(null, service, null);
        bindCloneProcess(CloneApk.PACKAGE);
        idle();
        assertEquals(1, ProcessRegistry.INSTANCE.getServices(0, 0).toList().size());

        // The crash handling sends a broadcast; the last one sent is taken as the crash report and
        // handed to the registered receivers, which stop the package's services.
        CrashHandler.getInstance().handleCrash(CloneApk.PACKAGE, new IllegalStateException("boom"));
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        deliver(sent.get(sent.size() - 1));

        assertTrue(ProcessRegistry.INSTANCE.getServices(0, 0).toList().isEmpty());
    }
}
