/*
 * Acts as the callback of the main-thread handler, seeing each message before the handler does and
 * deciding whether to rewrite, re-queue or consume it. Activity launches arrive either as
 * LAUNCH_ACTIVITY records or as LaunchActivityItem entries of a transaction. For both, the stub
 * intent and ActivityInfo are swapped for the real ones that ActivityStubRecord recovers, and the
 * activity is registered in ProcessRegistry. Launches and CREATE_SERVICE first make sure the
 * process is bound to its package through initProcess; if binding happened just now, a copy of the
 * message goes to the front of the queue and the original is dropped. SERVICE_ARGS and
 * configuration changes may be consumed by InterceptorRegistry. Everything else goes on to the
 * original callback and then to the handler.
 */
package com.qihoo.safe.clonemaster.core.hook.proxy;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;

import com.qihoo.safe.clonemaster.core.activity.ProcessRecord;
import com.qihoo.safe.clonemaster.core.activity.ProcessRegistry;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.broadcast.PackageUtils;
import com.qihoo.safe.clonemaster.core.broadcast.StubProcessNames;
import com.qihoo.safe.clonemaster.core.core.ActivityThreadHolder;
import com.qihoo.safe.clonemaster.core.gms.GmsChecker;
import com.qihoo.safe.clonemaster.core.intercept.InterceptorRegistry;
import com.qihoo.safe.clonemaster.core.bootstrap.PluginProcessManager;
import com.qihoo.safe.clonemaster.core.install.IntentClassLoaders;
import com.qihoo.safe.clonemaster.core.install.PackageManagerHelper;
import com.qihoo.safe.clonemaster.core.reflect.ReflectObject;
import com.qihoo.safe.clonemaster.core.reflect.ReflectUtils;
import com.qihoo.safe.clonemaster.core.stub.ActivityStubRecord;

import java.util.Collections;
import java.util.List;

import mirror.RefObject;
import mirror.android.app.ActivityManagerHolder;
import mirror.android.app.ActivityThreadMirror;
import mirror.android.app.ServiceManagerHolder;
import mirror.android.app.servertransaction.ClientTransaction;
import mirror.android.app.servertransaction.LaunchActivityItem;

/**
 * 主线程 handler 回调
 * 1. 修改 Activity 的信息，如 activityInfo、intent 等等
 * 2. 拦截 CREATE_SERVICE，这样就可以在 service 之前初始化 app
 * 3. 拦截 configuration changed
 */
public class PluginCallbackHandler implements Handler.Callback {

    /**
     * The handler's previous callback is kept so it still runs, after this callback's own handling
     * and before targetHandler itself.
     */
    public PluginCallbackHandler(Handler targetHandler, Handler.Callback originalCallback) {
        this.targetHandler = targetHandler;
        this.originalCallback = originalCallback;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Maps ActivityThread's message codes to names for logging only. Any code not listed is
     * printed as a number; for example, 159 logs as "159".
     */
    private String getMessageName(int what) {
        switch (what) {
            case 100:
                return "LAUNCH_ACTIVITY";
            case 101:
                return "PAUSE_ACTIVITY";
            case 102:
                return "PAUSE_ACTIVITY_FINISHING";
            case 103:
                return "STOP_ACTIVITY_SHOW";
            case 104:
                return "STOP_ACTIVITY_HIDE";
            case 105:
                return "SHOW_WINDOW";
            case 106:
                return "HIDE_WINDOW";
            case 107:
                return "RESUME_ACTIVITY";
            case 108:
                return "SEND_RESULT";
            case 109:
                return "DESTROY_ACTIVITY";
            case 110:
                return "BIND_APPLICATION";
            case 111:
                return "EXIT_APPLICATION";
            case 112:
                return "NEW_INTENT";
            case 113:
                return "RECEIVER";
            case 114:
                return "CREATE_SERVICE";
            case 115:
                return "SERVICE_ARGS";
            case 116:
                return "STOP_SERVICE";
            case 117:
                return "REQUEST_THUMBNAIL";
            case 118:
                return "CONFIGURATION_CHANGED";
            case 119:
                return "CLEAN_UP_CONTEXT";
            case 120:
                return "GC_WHEN_IDLE";
            case 121:
                return "BIND_SERVICE";
            case 122:
                return "UNBIND_SERVICE";
            case 123:
                return "DUMP_SERVICE";
            case 124:
                return "LOW_MEMORY";
            case 125:
                return "ACTIVITY_CONFIGURATION_CHANGED";
            case 126:
                return "RELAUNCH_ACTIVITY";
            case 127:
                return "PROFILER_CONTROL";
            case 128:
                return "CREATE_BACKUP_AGENT";
            case 129:
                return "DESTROY_BACKUP_AGENT";
            case 130:
                return "SUICIDE";
            case 131:
                return "REMOVE_PROVIDER";
            case 132:
                return "ENABLE_JIT";
            case 133:
                return "DISPATCH_PACKAGE_BROADCAST";
            case 134:
                return "SCHEDULE_CRASH";
            case 135:
                return "DUMP_HEAP";
            case 136:
                return "DUMP_ACTIVITY";
            case 137:
                return "SLEEPING";
            case 138:
                return "SET_CORE_SETTINGS";
            case 139:
                return "UPDATE_PACKAGE_COMPATIBILITY_INFO";
            case 140:
                return "TRIM_MEMORY";
            case 141:
                return "DUMP_PROVIDER";
            case 142:
                return "UNSTABLE_PROVIDER_DIED";
            case 143:
                return "REQUEST_ASSIST_CONTEXT_EXTRAS";
            case 144:
                return "TRANSLUCENT_CONVERSION_COMPLETE";
            case 145:
                return "INSTALL_PROVIDER";
            case 146:
                return "ON_NEW_ACTIVITY_OPTIONS";
            case 147:
                return "CANCEL_VISIBLE_BEHIND";
            case 148:
                return "BACKGROUND_VISIBLE_BEHIND_CHANGED";
            case 149:
                return "ENTER_ANIMATION_COMPLETE";
        }
        return Integer.toString(what);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Returning false leaves the message to the handler's normal dispatch. Since enabled
        // starts false, nothing is intercepted until setEnabled(true).
        if (!enabled) {
            return false;
        }

        switch (msg.what) {
            case 100: {// LAUNCH_ACTIVITY
                Logger.debug(TAG, "handleMessage (%d, %s): %s", msg.what, getMessageName(msg.what), msg.obj);
                // The record's own intent, ActivityInfo and token accessors are passed in, so the
                // same rewrite serves both the LAUNCH_ACTIVITY record and the transaction item.
                boolean process = handleLaunchActivity(msg, msg.obj, ActivityThreadMirror.ActivityClientRecord.intent,
                        ActivityThreadMirror.ActivityClientRecord.activityInfo,
                        ActivityThreadMirror.ActivityClientRecord.token.get(msg.obj));
                // false means a copy was already queued; returning true drops this message without
                // dispatching it.
                if (!process) {
                    return true;
                }
            }
            break;
            case 159: {// EXECUTE_TRANSACTION (SDK 28+): a launch comes as the transaction's LaunchActivityItem
                Logger.debug(TAG, "handleMessage (%d, %s): %s", msg.what, getMessageName(msg.what), msg.obj);
                List<Object> items = ClientTransaction.mActivityCallbacks.get(msg.obj);
                // A transaction without callbacks runs an empty loop. Each LaunchActivityItem is
                // rewritten in place, and dispatch continues after the loop unless one item needed
                // a resend.
                for (Object item : items != null ? items : Collections.emptyList()) {
                    if (LaunchActivityItem.TYPE.isInstance(item)) {
                        // Handled as LAUNCH_ACTIVITY: the item's intent and ActivityInfo are swapped.
                        if (!handleLaunchActivity(msg, item, LaunchActivityItem.mIntent, LaunchActivityItem.mInfo,
                                ClientTransaction.mActivityToken.get(msg.obj))) {
                            return true;
                        }
                    }
                }
            }
            break;
            case 108: {// SEND_RESULT
                try {
                    // The results are read only to log them; the message itself is not changed.
                    Object result = ReflectUtils.getField(msg.obj, "results");
                    Logger.debug(TAG, "handleMessage (%d, %s): %s", msg.what, getMessageName(msg.what), result);
                } catch (IllegalAccessException e) {
                    Logger.error(TAG, "get result data exception", e);
                }
            }
            break;
            case 114: {// CREATE_SERVICE
                ServiceInfo info = (ServiceInfo) ReflectObject.wrap(msg.obj).field("info");
                Logger.debug(TAG, "handleMessage (%d, %s): %s", msg.what, getMessageName(msg.what), info.name);
                // If this call binds the process now, the re-queued copy comes back after binding.
                // On that pass initProcess returns false and the service is created normally.
                if (initProcess(info.packageName, info.processName)) {
                    Logger.debug(TAG, "handleMessage CREATE_SERVICE (not bound), resend");
                    targetHandler.sendMessageAtFrontOfQueue(Message.obtain(msg));
                    return true;
                }
            }
            break;
            case 115: {// SERVICE_ARGS
                Logger.debug(TAG, "handleMessage (%d, %s): %s", msg.what, getMessageName(msg.what), msg.obj);
                // true from the interceptor consumes the message, so the service never receives
                // these arguments.
                boolean intercept = InterceptorRegistry.getInstance().filterServiceArgs(msg.obj);
                if (intercept) {
                    return true;
                }
            }
            break;
            case 118: {// configuration changed
                Logger.debug(TAG, "handleMessage (%d, %s): %s", msg.what, getMessageName(msg.what), msg.obj);
                // A consumed configuration change never reaches the handler.
                boolean intercept = InterceptorRegistry.getInstance().filterConfigChange((Configuration) msg.obj);
                if (intercept) {
                    return true;
                }
            }
            break;
            default: {
                Logger.debug(TAG, "handleMessage (%d, %s): %s", msg.what, getMessageName(msg.what), msg.obj);
            }
            break;
        }

        try {
            // Mirrors Handler.dispatchMessage: the original callback gets the first chance, and
            // targetHandler.handleMessage runs only when that callback is absent or returns false.
            // This method then returns true, so the handler does not dispatch the message a second
            // time.
            boolean ret = originalCallback != null && originalCallback.handleMessage(msg);
            if (!ret) {
                targetHandler.handleMessage(msg);
                return true;
            }
        } catch (Exception e) {
            // An exception from either step is logged, and the message still counts as handled.
            Logger.error(TAG, "exception in callback %s", e, msg);
        }
        return true;
    }

    /**
     * Only components recognised by GmsChecker get a process, bound under the GMS package and
     * process name. Any other unknown component binds nothing and yields false.
     */
    private boolean handleBindGms(ComponentName component) {
        boolean process = false;
        if (GmsChecker.isGms(component)) {
            Logger.debug(TAG, "handleBindApplication (GMS): %s", component);
            process = initProcess("com.google.android.gms", "com.google.android.gms");
        } else {
            Logger.debug(TAG, "handleBindApplication but no info is found: %s", component);
        }
        return process;
    }

    private boolean initProcess(String packageName, String processName) {
        // A bound process with a token returns false at once, which is what lets a re-sent message
        // through on its second visit. For example, on the first LAUNCH_ACTIVITY the process is
        // not bound, binding happens, true is returned and the message is re-queued. When the copy
        // arrives both checks hold, false is returned and the launch proceeds.
        if (PluginProcessManager.getInstance().isBound() && PluginProcessManager.getInstance().getToken() != null) {
            return false;
        }

        // A component named under the host package means the real package has to be found
        // elsewhere. Process kind 0 from StubProcessNames maps to GMS; any other kind takes the
        // package and process name from the ProcessRecord registered for this pid.
        if (packageName.equals(PackageManagerHelper.getInstance().getContext().getPackageName())) {
            // incase we are running the host app
            if (StubProcessNames.getProcessKind(processName) == 0) {
                Logger.debug(TAG, "handleBindApplication (GMS): %s, %s", packageName, processName);
                packageName = "com.google.android.gms";
                processName = "com.google.android.gms";
            } else {
                ProcessRecord pr = ProcessRegistry.INSTANCE.getProcess(Process.myPid());
                if (pr == null) {
                    Logger.error(TAG, "handleBindApplication but no record: %s, %s", packageName, processName);
                    // With no record, or a record without a package, the process is asked to kill
                    // itself.
                    PluginProcessManager.getInstance().killProcess(true);
                } else {
                    packageName = pr.getPackageName();
                    processName = pr.processName;
                    if (TextUtils.isEmpty(packageName)) {
                        Logger.error(TAG, "handleBindApplication but no package: %s, %s", packageName, processName);
                        PluginProcessManager.getInstance().killProcess(true);
                    } else {
                        Logger.debug(TAG, "handleBindApplication (have record): %s, %s", packageName, processName);
                    }
                }
            }
        } else {
            Logger.debug(TAG, "handleBindApplication: %s, %s", packageName, processName);
        }

        // ProcessRegistry returns the record for this package and process. A record whose pid
        // differs from this process leads to killProcess, and a null record ends in killProcess
        // with false returned.
        ProcessRecord process = ProcessRegistry.INSTANCE.initProcess(packageName, processName, ActivityThreadHolder.getDefault());
        if (process != null) {
            if (process.pid != Process.myPid()) {
                // this should not happen
                Logger.error(TAG, "handleBindApplication init process but invalid: %s", process);
                PluginProcessManager.getInstance().killProcess(true);
            }

            Logger.debug(TAG, "handleBindApplication init process: %s", process);
            // The application info and the providers of this process name under the record's uid
            // go to PluginProcessManager.initProcess, and only then is bindApplication called.
            // Returning true signals that binding happened during this call.
            ApplicationInfo appInfo = PackageManagerHelper.getInstance().getApplicationInfo(packageName, 0);
            List<ProviderInfo> providerInfo = PackageManagerHelper.getInstance().getProviders(processName, process.uid, 0);
            PluginProcessManager.getInstance().initProcess(process, appInfo, providerInfo);
            PluginProcessManager.getInstance().bindApplication();
            return true;
        } else {
            Logger.error(TAG, "handleBindApplication init process failed: %s, %s", packageName, processName);
            PluginProcessManager.getInstance().killProcess(true);
        }
        return false;
    }

    /**
     * Rewrites a LAUNCH_ACTIVITY record (or LaunchActivityItem) from the stub activity to the real one.
     * Returns false only when the message was re-posted and the original must be dropped. Returns true
     * when dispatch should continue.
     */
    private boolean handleLaunchActivity(Message msg, Object record, RefObject<Intent> intentField,
                                         RefObject<ActivityInfo> infoField, IBinder token) {
        // 打开 Activity
        // android.app.ActivityThread.ActivityClientRecord#packageInfo
        // 修改 LoadedApk
        Object loadedApk = PluginProcessManager.getInstance().getLoadedApk();
        // Swapping in the LoadedApk makes the activity class and its resources load from the
        // plugin package, not from the stub.
        // A LaunchActivityItem has none: ActivityThread takes the LoadedApk of its (swapped) ActivityInfo.
        if (loadedApk != null && msg.what == 100) {
            Logger.debug(TAG, "handleLaunchActivity, update package info (LoadedApk): %s -> %s",
                    ActivityThreadMirror.ActivityClientRecord.packageInfo.get(record), loadedApk);
            ActivityThreadMirror.ActivityClientRecord.packageInfo.set(record, loadedApk);
        }

        // 获取 intent
        Intent intent = intentField.get(record);
        // The real intent, caller and ActivityInfo are taken from the stub intent. A null intent
        // here means there is nothing to swap in, so the record is never rewritten on this path.
        ActivityStubRecord stubRecord = new ActivityStubRecord(intent);
        if (stubRecord.intent == null) {
            // no instance intent found
            ComponentName component = intent.getComponent();
            if (component != null) {
                // if this has component
                ActivityInfo activityInfo = PackageManagerHelper.getInstance().getActivityInfo(component, 0);
                boolean process;
                if (activityInfo == null) {
                    // no activity info, try GMS
                    process = handleBindGms(component);
                } else {
                    //let's initialized this process
                    process = initProcess(activityInfo.packageName, activityInfo.processName);
                }

                if (process) {
                    // process was not bound yet, resend the message
                    Logger.debug(TAG, "handleLaunchActivity (not bound), resend");
                    // The copy refers to the same record object, which is dispatched again once
                    // the process is bound.
                    targetHandler.sendMessageAtFrontOfQueue(Message.obtain(msg));
                    return false;
                }
            }

            Logger.debug(TAG, "handleLaunchActivity and no instance intent (%s)", component);
            // Dispatch continues with the record unchanged, including when the intent has no
            // component.
            return true;
        }

        // 获取两个一个是原始的 intent, 一个是启动者的 ComponentName
        Intent raw = stubRecord.intent;
        ComponentName caller = stubRecord.caller;

        // 取出原始的 ActivityInfo
        ActivityInfo activityInfo = stubRecord.info;

        Logger.debug(TAG, "handleLaunchActivity: %s, %s", activityInfo.name, activityInfo.packageName);

        // initialized the process
        if (initProcess(activityInfo.packageName, activityInfo.processName)) {
            // process was not bound yet, resend the message
            Logger.debug(TAG, "handleLaunchActivity (not bound), resend");
            targetHandler.sendMessageAtFrontOfQueue(Message.obtain(msg));
            return false;
        } else {
            // 通过 token 获取 Task Id
            int taskId = ActivityManagerHolder.getTaskForActivity.call(ServiceManagerHolder.getDefault.call(), token, false);
            // register into our activity stack
            ProcessRegistry.INSTANCE.onActivityCreate(
                    caller,
                    PackageUtils.toComponentName(activityInfo),
                    token,
                    activityInfo,
                    raw,
                    PackageUtils.getAffinityKey(activityInfo),
                    taskId,
                    activityInfo.launchMode,
                    activityInfo.flags);

            // Extras are unparcelled with the plugin package's class loader, so extras of plugin
            // classes can be resolved when the activity reads them.
            raw.setExtrasClassLoader(IntentClassLoaders.getClassLoader(activityInfo.packageName));
            // With the intent and ActivityInfo swapped in the record, ActivityThread creates the
            // real activity instead of the stub, and the activity sees its original intent.
            intentField.set(record, raw);
            infoField.set(record, activityInfo);

            // 修改 screenOrientation
            if (activityInfo.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                Object activityManager = ServiceManagerHolder.getDefault.call();
                // The declared orientation is requested from the activity manager for this token
                // before the activity exists. InstrumentationHook applies it again on the activity
                // only if the activity's orientation is still unspecified.
                ActivityManagerHolder.setRequestedOrientation.call(activityManager, token, activityInfo.screenOrientation);
            }
        }

        return true;
    }

    /**
     * Shared log tag for every message this callback writes.
     */
    private static final String TAG = "PluginCallback";

    /**
     * False until setEnabled(true); while false, every message passes straight to the handler.
     */
    private boolean enabled;
    /**
     * The handler this callback belongs to. Re-sent copies go to the front of its queue, and
     * messages not taken by the original callback go to its handleMessage.
     */
    private Handler targetHandler;
    private Handler.Callback originalCallback;
}
