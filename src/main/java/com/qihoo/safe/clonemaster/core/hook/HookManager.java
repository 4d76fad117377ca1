/*
 * Installs and switches the hooks of a clone process from one shared instance. install hooks the
 * activity manager, the package manager and the stub services once, using the ActivityManagerHooks
 * key of installed as the marker. On every call it then makes the current ActivityThread use the
 * shared InstrumentationHook, and a PluginCallbackHandler as its main handler's callback.
 * installed keeps each hook object by class in insertion order, and setEnabled and enableHook look
 * them up there. The public methods synchronize on the instance, so installs and switches do not
 * interleave.
 */
package com.qihoo.safe.clonemaster.core.hook;

import android.app.Instrumentation;
import android.content.Context;
import android.os.Handler;

import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.hook.activitymanager.ActivityManagerHooks;
import com.qihoo.safe.clonemaster.core.hook.activitymanager.PackageManagerHook;
import com.qihoo.safe.clonemaster.core.hook.proxy.InstrumentationHook;
import com.qihoo.safe.clonemaster.core.hook.proxy.PluginCallbackHandler;

import java.util.LinkedHashMap;
import java.util.Map;

import mirror.android.app.ActivityThread;
import mirror.android.app.ServiceManagerHolder;

/**
 * Installs the hooks of a clone's process: the activity and package manager services, the
 * servicestub services, the Instrumentation and the main-thread handler callback.
 */
public class HookManager {
    private static final String TAG = HookManager.class.getSimpleName();
    private static final HookManager instance = new HookManager();
    /**
     * Keyed by hook class, except the SDK 29+ task hook, which is keyed by the ActivityTaskManager
     * mirror class so it does not overwrite the activity hook's entry.
     */
    private final Map<Class<?>, Object> installed = new LinkedHashMap<>();

    public static HookManager getInstance() {
        return instance;
    }

    private HookManager() {
    }

    /**
     * The services are hooked once per process; the Instrumentation and the handler callback of the
     * current ActivityThread whenever they are not ours yet. The second argument is not used.
     */
    public synchronized void install(Context base, Object unused) throws Throwable {
        Logger.debug(TAG, "install hooks: %s", base.getPackageName());
        if (!installed.containsKey(ActivityManagerHooks.class)) {
            installActivityManager(base);
            installPackageManager(base);
            ServiceHookHelper.installServiceStubs(base);
        }

        Object activityThread = ActivityThread.currentActivityThread.call();
        Instrumentation instrumentation = ActivityThread.mInstrumentation.get(activityThread);
        InstrumentationHook instrumentationHook = InstrumentationHook.getInstance();
        // Comparing by identity keeps a repeated install from attaching the hook to itself as its
        // own wrapped Instrumentation.
        if (instrumentation != instrumentationHook) {
            instrumentationHook.attach(instrumentation);
            ActivityThread.mInstrumentation.set(activityThread, instrumentationHook);
        }
        // Enabled on every install, even if setEnabled(false) turned it off earlier.
        instrumentationHook.setHookEnabled(true);
        installed.put(InstrumentationHook.class, instrumentationHook);

        Handler h = ActivityThread.mH.get(activityThread);
        Handler.Callback callback = mirror.android.os.Handler.mCallback.get(h);
        // An existing PluginCallbackHandler is reused, so repeated installs do not stack handlers;
        // otherwise a new one is given the handler and its previous callback.
        PluginCallbackHandler handler = callback instanceof PluginCallbackHandler
                ? (PluginCallbackHandler) callback : new PluginCallbackHandler(h, callback);
        handler.setEnabled(true);
        mirror.android.os.Handler.mCallback.set(h, handler);
        installed.put(PluginCallbackHandler.class, handler);
    }

    private void installActivityManager(Context base) {
        Object singleton = mirror.android.app.ActivityManager.IActivityManagerSingleton.get();
        // When the singleton field or its instance is null, the manager from
        // ServiceManagerHolder.getDefault is hooked instead.
        Object original = singleton != null ? mirror.android.util.Singleton.get.call(singleton) : null;
        if (original == null) {
            original = ServiceManagerHolder.getDefault.call();
        }
        ActivityManagerHooks hook = new ActivityManagerHooks(base);
        Object proxy = ServiceHookHelper.hook("activity", original, hook);
        // Writing the proxy into the singleton makes later lookups through it return the hooked
        // object; without a singleton the proxy is kept only in ServiceHookHelper's registry.
        if (singleton != null) {
            mirror.android.util.Singleton.mInstance.set(singleton, proxy);
        }
        installed.put(ActivityManagerHooks.class, hook);
        // SDK 29+: activity starts go to IActivityTaskManager, answered by hooks of their own target.
        Object taskSingleton = mirror.android.app.ActivityTaskManager.IActivityTaskManagerSingleton != null
                ? mirror.android.app.ActivityTaskManager.IActivityTaskManagerSingleton.get() : null;
        // Null when there is no task-manager singleton or instance, and then no task hook is made.
        Object tasks = taskSingleton != null ? mirror.android.util.Singleton.get.call(taskSingleton) : null;
        if (tasks != null) {
            // A separate ActivityManagerHooks instance with its own entry in installed, so it is
            // switched on and off on its own.
            ActivityManagerHooks taskHook = new ActivityManagerHooks(base);
            mirror.android.util.Singleton.mInstance.set(taskSingleton, ServiceHookHelper.hook("activity_task", tasks, taskHook));
            installed.put(mirror.android.app.ActivityTaskManager.class, taskHook);
        }
    }

    private void installPackageManager(Context base) {
        Object original = android.app.ActivityThread.getPackageManager();
        PackageManagerHook hook = new PackageManagerHook(base);
        Object proxy = ServiceHookHelper.hook("package", original, hook);
        // Both the ActivityThread-wide package manager and the context's ApplicationPackageManager
        // mPM are pointed at the proxy, so calls through either path are hooked.
        ActivityThread.sPackageManager.set(proxy);
        Object pm = base.getPackageManager();
        // When TYPE is null, or the context's manager is of another class, that manager is left as
        // it is.
        if (mirror.android.app.ApplicationPackageManager.TYPE != null
                && mirror.android.app.ApplicationPackageManager.TYPE.isInstance(pm)) {
            mirror.android.app.ApplicationPackageManager.mPM.set(pm, proxy);
        }
        installed.put(PackageManagerHook.class, hook);
    }

    /** Turns every installed hook on or off. */
    public synchronized void setEnabled(boolean enabled) {
        // Visits the hooks in the order they were installed.
        for (Class<?> c : installed.keySet()) {
            enableHook(c, enabled);
        }
    }

    /** Turns the installed hook of the given class on or off; nothing when it is not installed. */
    public synchronized void enableHook(Class<?> hookClass, boolean enabled) {
        Object hook = installed.get(hookClass);
        // ActivityManagerHooks and PackageManagerHook take the BaseHook branch, since
        // ServiceHookHelper.hook only accepts a BaseHook; a class never installed gives null and
        // matches no branch.
        if (hook instanceof BaseHook) {
            ((BaseHook) hook).setEnabled(enabled);
        } else if (hook instanceof PluginCallbackHandler) {
            ((PluginCallbackHandler) hook).setEnabled(enabled);
        } else if (hook instanceof InstrumentationHook) {
            ((InstrumentationHook) hook).setHookEnabled(enabled);
        }
    }
}
