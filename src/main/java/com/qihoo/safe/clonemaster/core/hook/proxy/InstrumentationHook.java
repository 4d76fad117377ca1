/*
 * Wraps the process's Instrumentation so that application and activity lifecycle callbacks pass
 * through the clone runtime before and after they reach the wrapped target. Application creation
 * gets its context adjusted by PluginProcessManager first. Create and resume first check whether
 * the process is being killed. Then, when hookEnabled is set, each activity callback updates
 * ProcessRegistry under the activity's token, forwards to target, and afterwards dispatches the
 * event through CloneApplication. onException decides which uncaught lifecycle errors are
 * swallowed, which are rethrown by the framework, and which go to CrashHandler with the owning
 * package name.
 */
package com.qihoo.safe.clonemaster.core.hook.proxy;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;
import android.os.RemoteException;

import com.qihoo.safe.clonemaster.core.CloneApplication;
import com.qihoo.safe.clonemaster.core.CrashHandler;
import com.qihoo.safe.clonemaster.core.activity.ActivityHolder;
import com.qihoo.safe.clonemaster.core.activity.ApplicationLaunchListener;
import com.qihoo.safe.clonemaster.core.activity.ProcessRegistry;
import com.qihoo.safe.clonemaster.core.broadcast.FileUtils;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.core.ActivityThreadHolder;
import com.qihoo.safe.clonemaster.core.bootstrap.PluginProcessManager;
import com.qihoo.safe.clonemaster.core.reflect.ReflectUtils;

import mirror.android.app.ActivityRecordHolder;

/**
 * {@link android.app.Instrumentation} 的 Hook，拦截 Application 和 Activity 的生命周期回调。
 */
public class InstrumentationHook extends HookBase {

    private final static String TAG = InstrumentationHook.class.getSimpleName();
    // 应用启动的回调，在下一个 Activity resume 之后通知一次
    private ApplicationLaunchListener pendingLaunch;


    /**
     * Created lazily by getInstance without any locking, and shared by every caller afterwards.
     */
    private static InstrumentationHook instance;

    public static InstrumentationHook getInstance() {
        if (instance == null) {
            instance = new InstrumentationHook();
        }
        return instance;
    }

    private InstrumentationHook() {
    }

    /**
     * Defaults to false. While false, the activity callbacks only log, keep the killing-process
     * check in create and resume, and forward to target, with no registry update and no
     * CloneApplication dispatch.
     */
    private boolean hookEnabled;

    public void setHookEnabled(boolean enabled) {
        this.hookEnabled = enabled;
    }

    @Override
    public Application newApplication(ClassLoader cl, String className, Context context) throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        Logger.debug(TAG, "newApplication: %s, %s", className, context);

        // update the context before the Application is created
        PluginProcessManager.getInstance().fixContext(context);
        // The Application is built by the superclass, not by target, and only after its base
        // context has been adjusted.
        return super.newApplication(cl, className, context);
    }

    @Override
    public void callApplicationOnCreate(Application app) {
        Logger.debug(TAG, "callApplicationOnCreate: %s (%s)", app.getPackageName(), app.getClass().getName());
        // Only logs and forwards; nothing is recorded or dispatched for the application itself.
        target.callApplicationOnCreate(app);
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle) {
        // While the process is being torn down the activity is never created. mCalled is set so
        // the framework's check after this callback does not throw, the task's activities are
        // finished, and the process kills itself.
        if (PluginProcessManager.getInstance().isKillingProcess()) {
            Logger.debug(TAG, "callActivityOnCreate and process should be killed: %s, %s", activity.getComponentName(), FileUtils.bundleToString(icicle));
            markCalled(activity);
            activity.finishAffinity();
            Process.killProcess(Process.myPid());
            return;
        }

        Logger.debug(TAG, "callActivityOnCreate: %s, %s",
                activity.getComponentName(),
                FileUtils.bundleToString(icicle));

        if (hookEnabled) {
            // The activity's token is the key under which ProcessRegistry keeps the ActivityHolder
            // for this activity; without a holder the theme and orientation steps below are
            // skipped.
            IBinder token = ActivityRecordHolder.mToken.get(activity);

            // update the activity holder
            ActivityHolder ah = ProcessRegistry.INSTANCE.getActivityHolder(token);
            if (ah != null) {
                ah.activity = activity;
            }

            // Context and activity are adjusted before target runs onCreate, because the
            // activity's own onCreate already uses them.
            PluginProcessManager.getInstance().fixContext(activity);
            PluginProcessManager.getInstance().fixActivity(activity);

            ActivityInfo pluginActivityInfo = null;
            if (ah != null) {
                pluginActivityInfo = ah.activityInfo;
            }
            if (pluginActivityInfo != null) {
                // setTheme has to happen before target runs onCreate, where layouts are usually
                // inflated. A theme of 0 means none was declared, so the current theme stays.
                if (pluginActivityInfo.theme != 0) {
                    // 使用插件的 Theme
                    activity.setTheme(pluginActivityInfo.theme);
                }

                // 恢复一些修改
                if (activity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                        && pluginActivityInfo.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                    // Applied only when nothing has requested an orientation yet. For example,
                    // UNSPECIFIED on the activity and PORTRAIT in the plugin info gives PORTRAIT,
                    // while an orientation the activity already set is left alone.
                    activity.setRequestedOrientation(pluginActivityInfo.screenOrientation);
                }
            }
        }

        target.callActivityOnCreate(activity, icicle);

        if (hookEnabled) {
            // Dispatched only after target has run onCreate, so listeners see a fully created
            // activity.
            CloneApplication.getInstance().dispatchActivityCreated(activity, icicle);
        }
    }

    @Override
    public void callActivityOnResume(Activity activity) {
        // Same teardown path as in callActivityOnCreate.
        if (PluginProcessManager.getInstance().isKillingProcess()) {
            Logger.debug(TAG, "callActivityOnResume and process should be killed: %s", activity.getComponentName());
            markCalled(activity);
            activity.finishAffinity();
            Process.killProcess(Process.myPid());
            return;
        }

        Logger.debug(TAG, "callActivityOnResume: %s", activity.getComponentName());

        if (hookEnabled) {
            IBinder token = ActivityRecordHolder.mToken.get(activity);
            // The resume is recorded in the registry before target runs onResume.
            ProcessRegistry.INSTANCE.onActivityResumed(activity.getComponentName(), token);
        }

        target.callActivityOnResume(activity);


        if (hookEnabled) {
            // The launch listener fires once, on the first resume after it is set. It is cleared
            // even when the remote call throws, so a later resume never reports the same launch
            // again.
            if (this.pendingLaunch != null) {
                try {
                    pendingLaunch.onAppLaunched(activity.getPackageName(), ActivityThreadHolder.getDefault());
                } catch (RemoteException e) {
                    Logger.error(TAG, "onAppLaunched exception", e);
                }
                this.pendingLaunch = null;
            }

            CloneApplication.getInstance().dispatchActivityResumed(activity);
        }
    }

    @Override
    public void callActivityOnPause(Activity activity) {
        Logger.debug(TAG, "callActivityOnPause: %s", activity.getComponentName());

        if (hookEnabled) {
            IBinder token = ActivityRecordHolder.mToken.get(activity);
            ProcessRegistry.INSTANCE.onActivityPaused(activity.getComponentName(), token);
        }

        target.callActivityOnPause(activity);

        if (hookEnabled) {
            CloneApplication.getInstance().dispatchActivityPaused(activity);
        }
    }

    @Override
    public void callActivityOnDestroy(Activity activity) {
        Logger.debug(TAG, "callActivityOnDestroy: %s", activity.getComponentName());

        if (hookEnabled) {
            // The destroy is recorded before target runs. An exception from onDestroy below is
            // logged rather than propagated, so the CloneApplication dispatch still happens.
            IBinder token = ActivityRecordHolder.mToken.get(activity);
            ProcessRegistry.INSTANCE.onActivityDestroy(token);
        }

        try {
            target.callActivityOnDestroy(activity);
        } catch (Exception e) {
            Logger.error(TAG, "callActivityOnDestroy with exception %s", e, e.toString());
        }

        if (hookEnabled) {
            CloneApplication.getInstance().dispatchActivityDestroyed(activity);
        }
    }

    @Override
    public void callActivityOnNewIntent(Activity activity, Intent intent) {
        Logger.debug(TAG, "callActivityOnNewIntent: %s, %s", activity.getComponentName(), intent);
        // Forwarded through the superclass rather than target, with no registry update.
        super.callActivityOnNewIntent(activity, intent);
    }

    @Override
    public boolean onException(Object obj, Throwable e) {
        // Frames are scanned from the top of the stack down, and the first frame matching either
        // rule decides the outcome.
        StackTraceElement[] traceElements = e.getStackTrace();
        if (traceElements != null) {
            for (StackTraceElement t : traceElements) {
                if (t.getClassName().equals("android.app.ActivityThread") && t.getMethodName().equals("installProvider")) {
                    // ignore it
                    Logger.warn(TAG, "onException (fatal, ignore): " + obj, e);
                    // true tells the framework the exception was handled, so a failing provider
                    // install neither crashes the process nor reaches CrashHandler.
                    return true;
                } else if (t.getClassName().equals("android.app.Instrumentation") && t.getMethodName().equals("newActivity")) {
                    // return false to crash outside
                    Logger.warn(TAG, "onException (fatal, crash outside): " + obj, e);
                    // false makes the framework rethrow the exception raised while instantiating
                    // an activity.
                    return false;
                }
            }
        }

        Logger.error(TAG, "onException (fatal): " + obj, e);

        // If the lookup below throws, the name keeps this initial value and CrashHandler is still
        // called with it.
        String packageName = "";

        try {
            if (obj instanceof Application) {
                Application application = (Application) obj;
                packageName = application.getPackageName();
            } else if (obj instanceof Activity) {
                Activity activity = (Activity) obj;
                // finishAffinity is called only on top-level activities; for a child activity only
                // its application's package name is read.
                if (!activity.isChild()) {
                    activity.finishAffinity();
                }
                packageName = activity.getApplication().getPackageName();
            } else if (obj instanceof Service) {
                Service service = (Service) obj;
                service.stopSelf();
                packageName = service.getApplication().getPackageName();
            } else if (obj instanceof BroadcastReceiver) {
                BroadcastReceiver broadcastReceiver = (BroadcastReceiver) obj;
                // The broadcast is aborted. The name comes from PluginProcessManager, as it does
                // for any other object type.
                broadcastReceiver.abortBroadcast();
                PluginProcessManager manager = PluginProcessManager.getInstance();
                packageName = manager.getPackageName();
            } else {
                PluginProcessManager manager = PluginProcessManager.getInstance();
                packageName = manager.getPackageName();
            }
        } catch (Exception e1) {
            Logger.error(TAG, "exception in onException", e1);
        }
        // Every path reaching this point reports the crash and returns true, so the framework
        // carries on instead of crashing the process.
        CrashHandler.getInstance().handleCrash(packageName, e);
        return true;
    }

    private void markCalled(Activity activity) {
        try {
            // Sets the Activity's private mCalled flag by reflection; when access fails only an
            // error is logged.
            ReflectUtils.setField(activity, "mCalled", true);
        } catch (IllegalAccessException e) {
            Logger.error(TAG, "update mCalled exception");
        }
    }

}
