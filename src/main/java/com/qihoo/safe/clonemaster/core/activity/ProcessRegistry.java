/*
 * Client-side proxy, held as an enum singleton, through which a virtualized app process reaches
 * the remote activity manager for services, activities, providers, pending intents, broadcasts and
 * process bookkeeping. Most methods fetch the manager binder from ServiceHub on each call and
 * forward the request, often appending ActivityThreadHolder.getDefault() as the default user id.
 * When the manager is missing or the call throws, they log and return a fixed fallback such as
 * null, false, 0, -1 or an empty collection. The class also keeps per-process state: a token-keyed
 * map of ActivityHolder entries, a cached host pid and uid, and a local active flag.
 * onActivityCreate fills the map and onActivityDestroy empties it, and the result, finish and
 * animation helpers can only find a token after it has been registered.
 */
package com.qihoo.safe.clonemaster.core.activity;

import android.app.Activity;
import android.app.IServiceConnection;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.util.TypedValue;

import com.qihoo.safe.clonemaster.core.broadcast.BroadcastRedirector;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.broadcast.servicestubs.ServiceStubs;
import com.qihoo.safe.clonemaster.core.bootstrap.PluginProcessManager;
import com.qihoo.safe.clonemaster.core.core.ActivityThreadHolder;
import com.qihoo.safe.clonemaster.core.core.ProcessHelper;
import com.qihoo.safe.clonemaster.core.install.IntentClassLoaders;
import com.qihoo.safe.clonemaster.core.install.PackageManagerHelper;
import com.qihoo.safe.clonemaster.core.reflect.MethodInvoker;
import com.qihoo.safe.clonemaster.core.service.ServiceHub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mirror.framework.app.ActivityRef;
import mirror.framework.app.ActivityThreadRef;
import mirror.framework.content.ContentProviderRef;

/**
 * An enum with one constant gives one shared instance per process, and all the state below lives
 * on INSTANCE.
 */
public enum ProcessRegistry {

    INSTANCE;

    private static final String TAG = ProcessRegistry.class.getSimpleName();

    /**
     * Holds the last value passed to setActiveProcess. isActiveProcess reads only this flag, while
     * hasActiveProcess asks the remote manager.
     */
    private boolean activeProcess;
    /**
     * Cached host pid and uid, where -1 means not yet known. getHostPid and getHostUid query the
     * manager only while the cached value is negative.
     */
    private int hostPid = -1;
    private int hostUid = -1;
    /**
     * Maps an activity token to its holder for activities created in this process.
     * onActivityCreate adds entries and onActivityDestroy removes them.
     */
    private final Map<IBinder, ActivityHolder> activityHolders = new HashMap<>();

    @Nullable
    public IInterface acquireProviderClient(String packageName, int uid) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                IBinder provider = am.acquireProviderClient(packageName, uid);
                // A null binder from the manager comes back as null; any other binder is wrapped
                // into the provider interface through the mirrored asInterface call.
                return provider == null ? null : ContentProviderRef.asInterface.call(provider);
            } catch (RemoteException e) {
                Logger.error(TAG, "acquireProviderClient failed " + e);
            }
        }
        return null;
    }

    /**
     * Returns null when the manager is unavailable or the call fails, so callers must be ready for
     * a missing record; initExistedProcess below behaves the same way.
     */
    public ProcessRecord initProcess(String pkgName, String processName, int userId) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                return am.initProcess(pkgName, processName, userId);
            } catch (RemoteException e) {
                Logger.error(TAG, "initProcess failed " + e);
            }
        }
        return null;
    }

    public ProcessRecord initExistedProcess(String targetPkgName, String processName, int userId) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                return am.initExistedProcess(targetPkgName, processName, userId);
            } catch (RemoteException e) {
                Logger.error(TAG, "initExistedProcess failed " + e);
            }
        }
        return null;
    }

    /**
     * Picks the user id, unwraps an inner wrapper intent if there is one, then forwards the call.
     * Returns null when the manager is missing or a RemoteException occurs.
     */
    public ComponentName startService(IInterface caller, Intent service, String resolvedType) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            // The extras class loader is set before any extra is read, so the parcelable target
            // intent below is unmarshalled with the loader registered for this intent.
            ClassLoader classLoader = IntentClassLoaders.getClassLoader(service);
            if (classLoader != null) {
                service.setExtrasClassLoader(classLoader);
            }
            int defaultUserId = ActivityThreadHolder.getDefault();
            int userId;
            // An inner intent wraps the real target intent, which carries its own user id
            if (service.getBooleanExtra("com.qihoo.safe.clonemaster.core.EXTRA_INNER", false)) {
                Intent targetService = service.getParcelableExtra("com.qihoo.safe.clonemaster.core.EXTRA_TARGET_INTENT");
                // Example: an inner intent whose target carries user id 2 is started for user 2.
                // Without that extra, the default user id is used, and from here on the target
                // replaces the wrapper.
                userId = targetService.getIntExtra("com.qihoo.safe.clonemaster.core.EXTRA_USER_ID", defaultUserId);
                service = targetService;
            } else {
                // Only the server process honours the intent's own user id extra; every other
                // process uses the default user id.
                userId = ProcessHelper.isServerProcess() ?
                        service.getIntExtra("com.qihoo.safe.clonemaster.core.EXTRA_USER_ID", ActivityThreadHolder.getDefault()) : defaultUserId;
            }
            // setDataAndType sets data and type together, so this keeps the data URI and replaces
            // the type with resolvedType. For an inner intent, the type resolved for the wrapper
            // ends up on the target.
            service.setDataAndType(service.getData(), resolvedType);
            try {
                // A null caller is sent to the manager as a null binder.
                return am.startService(caller == null ? null : caller.asBinder(), service, resolvedType, userId);
            } catch (RemoteException e) {
                Logger.error(TAG, "startService exception", e);
            }
        }
        return null;
    }

    /**
     * Fire-and-forget: the start runs on a new thread, the resulting ComponentName is dropped, and
     * any exception, including reflection failures, is only logged.
     */
    public void startServiceAsync(final Context context, final Intent service) {
        new Thread() {
            @Override
            public void run() {
                try {
                    IInterface caller = (IInterface) PluginProcessManager.getInstance().getApplicationThread();
                    // resolveTypeIfNeeded is called by reflection to get the MIME type against
                    // this context's content resolver, and the result is then passed to
                    // startService.
                    String resolvedType = (String) MethodInvoker.invoke(service, "resolveTypeIfNeeded", context.getContentResolver());
                    Logger.debug(TAG, "startService: %s, %s, %s", service, caller, resolvedType);
                    startService(caller, service, resolvedType);
                } catch (Exception e) {
                    Logger.error(TAG, "startService exception: " + service, e);
                }
            }
        }.start();
    }

    public int stopService(IInterface caller, Intent service, String resolvedType) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                // The trailing ActivityThreadHolder.getDefault() argument is the same default user
                // id that startService falls back to, and many forwarding methods below pass it
                // the same way. This method returns 0 on failure.
                return am.stopService(caller == null ? null : caller.asBinder(), service, resolvedType, ActivityThreadHolder.getDefault());
            } catch (RemoteException e) {
                Logger.error(TAG, "stopService exception", e);
            }
        }
        return 0;
    }

    public boolean stopServiceToken(ComponentName className, IBinder token, int startId) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                // Returns false when the manager is missing or the call fails, so a failure looks
                // the same as the manager declining to stop the service.
                return am.stopServiceToken(className, token, startId, ActivityThreadHolder.getDefault());
            } catch (RemoteException e) {
                Logger.error(TAG, "stopServiceToken exception", e);
            }
        }
        return false;
    }

    public void setServiceForeground(ComponentName className, IBinder token, int id, Notification notification, boolean removeNotification) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                am.setServiceForeground(className, token, id, notification, removeNotification, ActivityThreadHolder.getDefault());
            } catch (RemoteException e) {
                Logger.error(TAG, "setServiceForeground exception", e);
            }
        }
    }

    /**
     * Unlike most methods here, the user id comes from the caller. Returns 0 when the manager is
     * missing or the call fails.
     */
    public int bindService(Intent service, String resolvedType, IServiceConnection connection, int flags, int userId) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                return am.bindService(service, resolvedType, connection, flags, userId);
            } catch (RemoteException e) {
                Logger.error(TAG, "bindService exception", e);
            }
        }
        return 0;
    }

    public boolean unbindService(IServiceConnection connection) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                return am.unbindService(connection, ActivityThreadHolder.getDefault());
            } catch (RemoteException e) {
                Logger.error(TAG, "unbindService exception", e);
            }
        }
        return false;
    }

    public void unbindFinished(IBinder token, Intent service, boolean doRebind) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                am.unbindFinished(token, service, doRebind, ActivityThreadHolder.getDefault());
            } catch (RemoteException e) {
                Logger.error(TAG, "unbindFinished exception", e);
            }
        }
    }

    public void serviceDoneExecuting(IBinder token, int type, int startId, int res) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                am.serviceDoneExecuting(token, type, startId, res, ActivityThreadHolder.getDefault());
            } catch (RemoteException e) {
                Logger.error(TAG, "serviceDoneExecuting exception", e);
            }
        }
    }

    /**
     * Returns null both when no binder is published and when the manager cannot be reached.
     */
    public IBinder peekService(Intent service, String resolvedType) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                return am.peekService(service, resolvedType, ActivityThreadHolder.getDefault());
            } catch (RemoteException e) {
                Logger.error(TAG, "peekService exception", e);
            }
        }
        return null;
    }


    public void publishService(IBinder token, Intent intent, IBinder service) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                am.publishService(token, intent, service, ActivityThreadHolder.getDefault());
            } catch (RemoteException e) {
                Logger.error(TAG, "publishService exception", e);
            }
        }
    }

    /**
     * The userId argument is passed through, and the default user id is appended after the flag.
     * Returns null on failure.
     */
    public ServiceInfoList getServices(int userId, int flag) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                return am.getServices(userId, flag, ActivityThreadHolder.getDefault());
            } catch (RemoteException e) {
                Logger.error(TAG, "getServices exception", e);
            }
        }
        return null;
    }

    public boolean isPluginServiceToken(IBinder token) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                return am.isPluginServiceToken(token);
            } catch (RemoteException e) {
                Logger.error(TAG, "isPluginServiceToken exception", e);
            }
        }
        return false;
    }

    /**
     * Forwards with the default user id appended, and returns -6 when the manager is missing or
     * the call throws.
     */
    public int startActivity(Intent intent, IBinder resultTo, Bundle options, String resolvedType, int requestCode) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                return am.startActivity(intent, resultTo, options, resolvedType, requestCode, ActivityThreadHolder.getDefault());
            } catch (RemoteException e) {
                Logger.error(TAG, "startActivity exception", e);
            }
        }
        return -6;
    }

    /**
     * Runs startActivity on a new thread with no resultTo, options or resolved type, and discards
     * its return value.
     */
    public void startActivityAsync(final Intent intent, final int userId) {
        new Thread() {
            @Override
            public void run() {
                startActivity(intent, null, null, null, userId);
            }
        }.start();
    }

    /**
     * The user id here comes from the caller, and failure returns -1, not the -6 that
     * startActivity uses.
     */
    public int startActivities(Intent[] intents, String[] resolvedType, IBinder resultTo, Bundle options, int userId) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                return am.startActivities(intents, resolvedType, resultTo, options, userId);
            } catch (RemoteException e) {
                Logger.error(TAG, "startActivities exception", e);
            }
        }
        return -1;
    }

    public TaskInfo getTaskInfo(int taskId) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                return am.getTask(taskId);
            } catch (RemoteException e) {
                Logger.error(TAG, "getTaskInfo exception", e);
            }
        }
        return null;
    }

    /**
     * When the manager is unavailable, this records nothing and returns null. Only activityInfo is
     * set on the new holder in this method.
     */
    public ActivityHolder onActivityCreate(ComponentName callingPackage, ComponentName targetPackage, IBinder record, ActivityInfo info, Intent intent, String affinity, int taskId, int launchMode, int flags) {
        IActivityManager am = getActivityManager();
        ActivityHolder holder = null;
        if (am != null) {
            holder = new ActivityHolder();
            holder.activityInfo = info;
            // The holder is stored before the remote notification, so it stays registered even if
            // that call throws.
            activityHolders.put(record, holder);
            try {
                // The manager receives the target before the calling package, the reverse of this
                // method's parameter order.
                am.onActivityCreated(targetPackage, callingPackage, record, intent, affinity, taskId, launchMode, flags);
            } catch (RemoteException e) {
                Logger.error(TAG, "onActivityCreate exception", e);
            }
        }
        return holder;
    }

    public void onActivityResumed(ComponentName className, IBinder record) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                am.onActivityResumed(ActivityThreadHolder.getDefault(), className, record);
            } catch (RemoteException e) {
                Logger.error(TAG, "onActivityResumed exception", e);
            }
        }
    }

    public void onActivityPaused(ComponentName className, IBinder record) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                am.onActivityPaused(ActivityThreadHolder.getDefault(), className, record);
            } catch (RemoteException e) {
                Logger.error(TAG, "onActivityPaused exception", e);
            }
        }
    }

    public void setActiveProcess(boolean active) {
        // The local flag is set first, so isActiveProcess reflects the request even if the remote
        // update fails or there is no manager.
        this.activeProcess = active;
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                am.setActiveProcess(active);
            } catch (RemoteException e) {
                Logger.error(TAG, "setActiveProcess exception", e);
            }
        }
    }

    /**
     * Unlike isActiveProcess, this asks the manager instead of reading the local flag, and it
     * answers false on failure.
     */
    public boolean hasActiveProcess() {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                return am.hasActiveProcess();
            } catch (RemoteException e) {
                Logger.error(TAG, "hasActiveProcess exception", e);
            }
        }
        return false;
    }

    public void enableNotDisturbMode(boolean enable) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                am.enableNotDisturbMode(enable);
            } catch (RemoteException e) {
                Logger.error(TAG, "enableNotDisturbMode exception", e);
            }
        }
    }

    public boolean isNotDisturbModeEnabled() {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                return am.isNotDisturbModeEnabled();
            } catch (RemoteException e) {
                Logger.error(TAG, "isNotDisturbModeEnabled exception", e);
            }
        }
        // The fallback is true, so with no manager or a failed call, do-not-disturb is reported as
        // enabled.
        return true;
    }

    public ComponentName getCallingActivity(IBinder token) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                return am.getCallingActivity(ActivityThreadHolder.getDefault(), token);
            } catch (RemoteException e) {
                Logger.error(TAG, "getCallingActivity exception", e);
            }
        }
        return null;
    }

    public String getCallingPackage(IBinder token) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                return am.getCallingPackage(ActivityThreadHolder.getDefault(), token);
            } catch (RemoteException e) {
                Logger.error(TAG, "getCallingPackage exception", e);
            }
        }
        return null;
    }

    public String getPackageForToken(IBinder token) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                return am.getPackageForToken(ActivityThreadHolder.getDefault(), token);
            } catch (RemoteException e) {
                Logger.error(TAG, "getPackageForToken exception", e);
            }
        }
        return null;
    }

    public String getProcessPackage(int pid) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                return am.getProcessPackage(pid);
            } catch (RemoteException e) {
                Logger.error(TAG, "getProcessPackage exception", e);
            }
        }
        return null;
    }

    public ComponentName getActivityForToken(IBinder token) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                return am.getActivityForToken(ActivityThreadHolder.getDefault(), token);
            } catch (RemoteException e) {
                Logger.error(TAG, "getActivityForToken exception", e);
            }
        }
        return null;
    }

    /**
     * Returns null on failure, which looks the same as the manager holding no entry for this
     * target.
     */
    public PendingIntentData getPendingIntent(IBinder target) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                return am.getPendingIntent(target);
            } catch (RemoteException e) {
                Logger.error(TAG, "getPendingIntent exception", e);
            }
        }
        return null;
    }

    public void addPendingIntent(IBinder target, String creator, Intent[] intents) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                am.addPendingIntent(target, creator, intents);
            } catch (RemoteException e) {
                Logger.error(TAG, "addPendingIntent exception", e);
            }
        }
    }

    /**
     * Returns -1 when the manager is missing or the call fails.
     */
    public int getVUidByPid(int pid) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                return am.getVUidByPid(pid);
            } catch (RemoteException e) {
                Logger.error(TAG, "getVUidByPid exception", e);
            }
        }
        return -1;
    }

    public void killBackgroundProcesses(String packageName) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                am.killBackgroundProcesses(packageName);
            } catch (Exception e) {
                Logger.error(TAG, "killBackgroundProcesses exception", e);
            }
        }
    }

    public boolean killApplication(String packageName) {
        IActivityManager am = getActivityManager();
        boolean result = false;
        if (am != null) {
            try {
                result = am.killApplication(packageName);
            } catch (Exception e) {
                Logger.error(TAG, "killApplication exception", e);
            }
        }
        return result;
    }

    public boolean killApplicationProcess(String pkgName, int vuid) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                return am.killApplicationProcess(pkgName, vuid);
            } catch (Exception e) {
                Logger.error(TAG, "killApplicationProcess exception", e);
            }
        }
        return false;
    }

    public int getHostPid() {
        IActivityManager am = getActivityManager();
        // The pid is fetched once and then cached. Once a non-negative pid arrives, later calls
        // return it without contacting the manager. While the value is still -1, each call
        // retries, and with no manager -1 is returned.
        if (am != null && hostPid < 0) {
            try {
                hostPid = am.getHostPid();
            } catch (Exception e) {
                Logger.error(TAG, "getHostPid exception", e);
            }
        }
        return hostPid;
    }

    public int getHostUid() {
        IActivityManager am = getActivityManager();
        // Same caching as getHostPid: the manager is asked again only while the cached uid is
        // negative.
        if (am != null && hostUid < 0) {
            try {
                hostUid = am.getHostUid();
            } catch (Exception e) {
                Logger.error(TAG, "getHostUid exception", e);
            }
        }
        return hostUid;
    }

    public void broadcastFinish(BroadcastFinishRequest request) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                am.broadcastFinish(request);
            } catch (RemoteException e) {
                Logger.error(TAG, "broadcastFinish exception", e);
            }
        }
    }

    public PendingIntent getRunningServiceControlPanel(ComponentName componentName) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                return am.getRunningServiceControlPanel(componentName);
            } catch (RemoteException e) {
                Logger.error(TAG, "getRunningServiceControlPanel exception", e);
            }
        }
        return null;
    }

    /**
     * Returns false both when the manager rejects the listener and when it cannot be reached.
     */
    public boolean registerActivityCallback(ActivityCallback callback) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                return am.registerListener(callback);
            } catch (RemoteException e) {
                Logger.error(TAG, "registerActivityCallback exception", e);
            }
        }
        return false;
    }

    public void startBroadcastSystem(String hostPkgName, boolean coldStart) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                // Forwards the host package name and cold-start flag to the manager's
                // setPackageFlag.
                am.setPackageFlag(hostPkgName, coldStart);
            } catch (RemoteException e) {
                Logger.error(TAG, "startBroadcastSystem exception", e);
            }
        }
    }

    public void onClientAttached() {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                am.onClientAttached();
            } catch (RemoteException e) {
                Logger.error(TAG, "onClientAttached exception", e);
            }
        }
    }

    public List<ProcessRecord> getAllProcesses() {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                return am.getAllProcesses();
            } catch (RemoteException e) {
                Logger.error(TAG, "getAllProcesses exception", e);
            }
        }
        // When the manager is missing or the call fails, this returns a new empty list instead of
        // null.
        return new ArrayList<>();
    }

    public ProcessRecord getProcess(int pid) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                return am.getProcess(pid);
            } catch (RemoteException e) {
                Logger.error(TAG, "getProcess exception", e);
            }
        }
        return null;
    }

    public String[] getLogCache(int pid) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                return am.getLogCache(pid);
            } catch (RemoteException e) {
                Logger.error(TAG, "getLogCache exception", e);
            }
        }
        // When the manager is missing or the call fails, this returns an empty array instead of
        // null.
        return new String[0];
    }

    public int checkPermissionWithToken(String permission, int pid, int uid, IBinder token) {
        IActivityManager am = getActivityManager();
        if (am != null) {
            try {
                return am.checkPermissionForPackage(permission, pid, uid, token);
            } catch (RemoteException e) {
                Logger.error(TAG, "checkPermissionWithToken exception", e);
            }
        }
        // Failure returns -1, the value of PackageManager.PERMISSION_DENIED, so an unreachable
        // manager reads as a denied permission.
        return -1;
    }

    public void setActivityResult(IBinder token, String resultWho, int requestCode) {
        // Reads the map directly. Nothing is sent unless the token has a holder whose activity is
        // set.
        ActivityHolder holder = activityHolders.get(token);
        if (holder != null && holder.activity != null) {
            // Delivers result code 0, the value of Activity.RESULT_CANCELED, with null data for
            // requestCode through the activity thread's sendActivityResult.
            ActivityThreadRef.sendActivityResult.call(ActivityThreadHolder.getActivityThread(), token, resultWho, requestCode, 0, null);
        }
    }

    /**
     * The finish result is delivered once per top-level activity. After finishActivity, mFinished
     * is set, so a repeated call for the same token sends nothing more.
     */
    public void finishActivity(IBinder token) {
        ActivityHolder holder = getActivityHolder(token);
        if (holder != null) {
            Activity target = holder.activity;
            Activity parent;
            // Walk up to the top-level parent activity
            while ((parent = ActivityRef.mParent.get(target)) != null) {
                target = parent;
            }
            if (!ActivityRef.mFinished.get(target)) {
                // The token sent is the one passed in, while the result code and data are read
                // from the top-level activity found above.
                ServiceStubs.finishActivity(token, ActivityRef.mResultCode.get(target), ActivityRef.mResultData.get(target));
                ActivityRef.mFinished.set(target, true);
            }
        }
    }

    public ActivityHolder getActivityHolder(IBinder token) {
        synchronized (activityHolders) {
            // A null token returns null without looking in the map.
            return token == null ? null : activityHolders.get(token);
        }
    }

    /**
     * Returns the manager's answer. When that answer is false, including when there is no manager
     * or the call failed, the activity's close animation from its theme is applied.
     */
    public boolean onActivityDestroy(IBinder token) {
        // The holder is read before it is removed, so the animation step below can still use it.
        ActivityHolder holder = INSTANCE.getActivityHolder(token);
        activityHolders.remove(token);
        IActivityManager am = getActivityManager();
        boolean result = false;
        if (am != null) {
            try {
                result = am.onActivityDestroyed(ActivityThreadHolder.getDefault(), token);
            } catch (RemoteException e) {
                Logger.error(TAG, "onActivityDestroy exception", e);
            }
        }
        // Skipped when getThemeResource is 0, which happens when neither the activity nor its
        // application declares a theme.
        if (!result && holder != null && holder.activity != null && holder.activityInfo.getThemeResource() != 0) {
            try {
                TypedValue typedValue = new TypedValue();
                // A fresh theme is built from the activity's resources, so the activity's own
                // theme object is not changed.
                Resources.Theme theme = holder.activity.getResources().newTheme();
                theme.applyStyle(holder.activityInfo.getThemeResource(), true);
                // Example: if the theme names a window animation style, the close-enter and
                // close-exit ids are read at indexes 0 and 1, in the order of the attribute array.
                // A missing entry gives 0, which overridePendingTransition takes as no animation
                // for that side.
                if (theme.resolveAttribute(android.R.attr.windowAnimationStyle, typedValue, true)) {
                    TypedArray windowAnimations = theme
                            .obtainStyledAttributes(typedValue.data, new int[]{
                                    android.R.attr.activityCloseEnterAnimation,
                                    android.R.attr.activityCloseExitAnimation
                            });
                    holder.activity.overridePendingTransition(windowAnimations.getResourceId(0, 0), windowAnimations.getResourceId(1, 0));
                    windowAnimations.recycle();
                }
            } catch (Throwable e) {
                Logger.error(TAG, "handleDestroyActivity exception", e);
            }
        }
        return result;
    }

    private IActivityManager getActivityManager() {
        // The manager is looked up on every call instead of being cached. It may be null, and each
        // caller here checks for null before using it.
        return ServiceHub.getInstance().getActivityManager(PackageManagerHelper.getInstance().getHostContext());
    }

    public boolean isActiveProcess() {
        return activeProcess;
    }

    /** True when the activity of this token was started without animations. */
    public boolean isAnimationDisabled(IBinder token) {
        ActivityHolder holder = getActivityHolder(token);
        // Reads the flag from the activity's current intent, so a later setIntent on the activity
        // changes the answer.
        return holder != null && holder.activity != null
                && (holder.activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NO_ANIMATION) != 0;
    }

    /** The virtual uid the engine started this stub process for; -1 in other processes. */
    public int getRegistryId() {
        ProcessRecord record = PluginProcessManager.getInstance().getProcessInfo();
        // Reads the process record held by PluginProcessManager for this process, without asking
        // the remote manager.
        return record != null ? record.uid : -1;
    }

    /**
     * Sends the broadcast with plain sendBroadcast, so the user id travels only as an extra. The
     * extra uses the same key that startService reads.
     */
    public void sendBroadcastAsUser(Context context, Intent intent, int userId) {
        Intent target = BroadcastRedirector.redirectIntent(intent);
        Logger.debug(TAG, "sendBroadcastAsUser: %s -> %s", intent, target);
        // The extra is added to the intent that BroadcastRedirector returns, not to the caller's
        // intent.
        target.putExtra("com.qihoo.safe.clonemaster.core.EXTRA_USER_ID", userId);
        context.sendBroadcast(target);
    }
}
