/*
 * Intercepts calls into the system activity manager interface so that packages run inside the host
 * through PackageManagerHelper and ProcessRegistry see their own activities, services, providers,
 * receivers and pending intents. registerHooks fills the inherited hooks map with one MethodHook
 * per interface method name. Each hook's invoke receives the receiver, the Method and the raw
 * argument array. It then does one of three things: answers from ProcessRegistry or
 * PackageManagerHelper, rewrites arguments (most often swapping a plugin package for the host
 * package) before handing the call on through super.invoke, or patches the result that comes back.
 * Parameter positions vary across platform versions, so several hooks find arguments by type with
 * indexOfArg or shift indexes by an offset. All nested hooks share the static pluginManager.
 */
package com.qihoo.safe.clonemaster.core.hook.activitymanager;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationErrorReport;
import android.app.IServiceConnection;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.IIntentReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Process;
import android.provider.MediaStore;
import android.util.TypedValue;

import com.qihoo.safe.clonemaster.core.activity.ActivityHolder;
import com.qihoo.safe.clonemaster.core.activity.PendingIntentData;
import com.qihoo.safe.clonemaster.core.activity.ProcessRecord;
import com.qihoo.safe.clonemaster.core.activity.ProcessRegistry;
import com.qihoo.safe.clonemaster.core.activity.ServiceConnectionDelegate;
import com.qihoo.safe.clonemaster.core.activity.ServiceInfoList;
import com.qihoo.safe.clonemaster.core.activity.TaskInfo;
import com.qihoo.safe.clonemaster.core.bootstrap.PluginProcessManager;
import com.qihoo.safe.clonemaster.core.broadcast.BroadcastRedirector;
import com.qihoo.safe.clonemaster.core.broadcast.ChangeTracker;
import com.qihoo.safe.clonemaster.core.broadcast.ColorResolver;
import com.qihoo.safe.clonemaster.core.broadcast.FileUtils;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.broadcast.StubProcessNames;
import com.qihoo.safe.clonemaster.core.broadcast.PermissionBlacklist;
import com.qihoo.safe.clonemaster.core.broadcast.servicestubs.ParceledListSliceCompat;
import com.qihoo.safe.clonemaster.core.core.ActivityThreadHolder;
import com.qihoo.safe.clonemaster.core.core.ProcessHelper;
import com.qihoo.safe.clonemaster.core.gms.GmsChecker;
import com.qihoo.safe.clonemaster.core.hook.BaseHook;
import com.qihoo.safe.clonemaster.core.hook.MethodHook;
import com.qihoo.safe.clonemaster.core.hook.ServiceHookHelper;
import com.qihoo.safe.clonemaster.core.hook.arguments.ArgValueEqualsHook;
import com.qihoo.safe.clonemaster.core.hook.arguments.CallingUidArgHook;
import com.qihoo.safe.clonemaster.core.hook.arguments.FixedReturnHook;
import com.qihoo.safe.clonemaster.core.hook.arguments.ReplaceAllPackageArgsHook;
import com.qihoo.safe.clonemaster.core.hook.arguments.ReplaceFirstPackageArgHook;
import com.qihoo.safe.clonemaster.core.hook.delegate.TaskDescriptionDelegate;
import com.qihoo.safe.clonemaster.core.hook.proxy.ProviderAuthorities;
import com.qihoo.safe.clonemaster.core.install.IntentClassLoaders;
import com.qihoo.safe.clonemaster.core.install.PackageManagerHelper;
import com.qihoo.safe.clonemaster.core.provider.ContentProviderProxy;
import com.qihoo.safe.clonemaster.core.reflect.ReflectUtils;
import com.qihoo.safe.clonemaster.core.stub.ChooserActivity;
import com.qihoo.safe.clonemaster.core.stub.PendingIntentStubActivity;
import com.qihoo.safe.clonemaster.core.stub.PendingIntentStubReceiver;
import com.qihoo.safe.clonemaster.core.stub.PendingIntentStubService;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import mirror.android.app.ActivityThread;
import mirror.android.app.IActivityManager.ContentProviderHolder;
import mirror.android.content.IContentProvider;
import mirror.android.content.pm.ParceledListSlice;
import mirror.android.content.pm.UserInfo;

public class ActivityManagerHooks extends BaseHook {
    private static final String TAG = ActivityManagerHooks.class.getSimpleName();
    /**
     * Static so the static nested hook classes can reach it; read only inside their invoke
     * methods, after the constructor has assigned the PackageManagerHelper singleton.
     */
    private static PackageManagerHelper pluginManager;

    /**
     * The base constructor runs before pluginManager is assigned, but no hook reads that field
     * until it is invoked.
     */
    public ActivityManagerHooks(Context hostContext) {
        super(hostContext);
        pluginManager = PackageManagerHelper.getInstance();
    }

    /**
     * 添加需要Hook的方法
     */
    @Override
    protected void registerHooks() {
        //启动activity相关方法
        hooks.put("startActivity", new StartActivityHook(context));
        // Every startActivity variant below except startActivityIntentSender and
        // startActivityFromRecents reuses StartActivityHook through an empty subclass, and that
        // hook finds the Intent by type, so the different parameter lists of these methods are
        // handled by one body.
        hooks.put("startActivityAsUser", new StartActivityAsUserHook(context));
        hooks.put("startActivityAsCaller", new StartActivityAsCallerHook(context));
        hooks.put("startActivityAndWait", new StartActivityAndWaitHook(context));
        hooks.put("startActivityWithConfig", new StartActivityWithConfigHook(context));
        // Handled only by the inherited package-argument logic of ReplaceAllPackageArgsHook, not
        // by StartActivityHook.
        hooks.put("startActivityIntentSender", new StartActivityIntentSenderHook(context));
        hooks.put("startVoiceActivity", new StartVoiceActivityHook(context));
        hooks.put("startNextMatchingActivity", new StartNextMatchingActivityHook(context));
        hooks.put("startActivityFromRecents", new StartActivityFromRecentsHook(context));
        hooks.put("finishActivity", new FinishActivityHook(context));
        //注册广播相关
        hooks.put("registerReceiver", new RegisterReceiverHook(context));
        hooks.put("unregisterReceiver", new UnregisterReceiverHook(context));
        hooks.put("broadcastIntent", new BroadcastIntentHook(context));
        // The feature-id variants share the plain hooks; BroadcastIntentHook accepts the Intent at
        // index 1 or 2, and RegisterReceiverHook shifts its indexes when it sees more than eight
        // arguments.
        hooks.put("broadcastIntentWithFeature", new BroadcastIntentHook(context));
        hooks.put("registerReceiverWithFeature", new RegisterReceiverHook(context));
        hooks.put("unbroadcastIntent", new UnbroadcastIntentHook(context));
        //其他
        hooks.put("getCallingPackage", new GetCallingPackageHook(context));
        hooks.put("getCallingActivity", new GetCallingActivityHook(context));
        // getAppTasks and addAppTask get no handling of their own beyond their
        // ReplaceAllPackageArgsHook parent.
        hooks.put("getAppTasks", new GetAppTasksHook(context));
        hooks.put("addAppTask", new AddAppTaskHook(context));
        hooks.put("getTasks", new GetTasksHook(context));
        hooks.put("getServices", new GetServicesHook(context));
        hooks.put("getProcessesInErrorState", new GetProcessesInErrorStateHook(context));
        //获取ContentProvider相关方法
        hooks.put("getContentProvider", new GetContentProviderHook(context));
        // The external variant reuses GetContentProviderHook, whose argument offset depends only
        // on how many arguments arrive.
        hooks.put("getContentProviderExternal", new GetContentProviderExternalHook(context));
        hooks.put("removeContentProviderExternal", new RemoveContentProviderExternalHook(context));
        hooks.put("publishContentProviders", new PublishContentProvidersHook(context));
        //关于Service的方法
        hooks.put("getRunningServiceControlPanel", new GetRunningServiceControlPanelHook(context));
        hooks.put("startService", new StartServiceHook(context));
        hooks.put("stopService", new StopServiceHook(context));
        hooks.put("stopServiceToken", new StopServiceTokenHook(context));
        hooks.put("setServiceForeground", new SetServiceForegroundHook(context));
        hooks.put("bindService", new BindServiceHook(context));
        // bindServiceInstance reuses BindServiceHook, which reads the intent, resolved type,
        // connection and flags at fixed positions 2 to 5.
        hooks.put("bindServiceInstance", new BindServiceHook(context));
        hooks.put("unbindService", new UnbindServiceHook(context));
        hooks.put("publishService", new PublishServiceHook(context));
        hooks.put("unbindFinished", new UnbindFinishedHook(context));
        hooks.put("peekService", new PeekServiceHook(context));
        //关于bakAgent的方法
        hooks.put("bindBackupAgent", new BindBackupAgentHook(context));
        hooks.put("backupAgentCreated", new BackupAgentCreatedHook(context));
        hooks.put("unbindBackupAgent", new UnbindBackupAgentHook(context));
        //其他
        hooks.put("killApplicationProcess", new KillApplicationProcessHook(context));
        hooks.put("startInstrumentation", new StartInstrumentationHook(context));
        hooks.put("getActivityClassForToken", new GetActivityClassForTokenHook(context));
        hooks.put("getPackageForToken", new GetPackageForTokenHook(context));
        hooks.put("getIntentSender", new GetIntentSenderHook(context));
        // Shares GetIntentSenderHook, which shifts its indexes by one when the method name is
        // getIntentSenderWithFeature.
        hooks.put("getIntentSenderWithFeature", new GetIntentSenderHook(context));
        hooks.put("clearApplicationUserData", new ClearApplicationUserDataHook(context));
        hooks.put("handleIncomingUser", new HandleIncomingUserHook(context));
        hooks.put("grantUriPermission", new GrantUriPermissionHook(context));
        hooks.put("getPersistedUriPermissions", new GetPersistedUriPermissionsHook(context));
        hooks.put("killBackgroundProcesses", new KillBackgroundProcessesHook(context));
        hooks.put("forceStopPackage", new ForceStopPackageHook(context));
        hooks.put("getRunningAppProcesses", new GetRunningAppProcessesHook(context));
        hooks.put("getRunningExternalApplications", new GetRunningExternalApplicationsHook(context));
        hooks.put("getMyMemoryState", new GetMyMemoryStateHook(context));
        hooks.put("crashApplication", new CrashApplicationHook(context));
        hooks.put("grantUriPermissionFromOwner", new GrantUriPermissionFromOwnerHook(context));
        hooks.put("checkGrantUriPermission", new CheckGrantUriPermissionHook(context));
        hooks.put("startActivities", new StartActivitiesHook(context));
        hooks.put("getPackageScreenCompatMode", new GetPackageScreenCompatModeHook(context));
        hooks.put("setPackageScreenCompatMode", new SetPackageScreenCompatModeHook(context));
        hooks.put("getPackageAskScreenCompat", new GetPackageAskScreenCompatHook(context));
        hooks.put("setPackageAskScreenCompat", new SetPackageAskScreenCompatHook(context));
        hooks.put("navigateUpTo", new NavigateUpToHook(context));
        hooks.put("serviceDoneExecuting", new ServiceDoneExecutingHook(context));
        hooks.put("isUserRunning", new ArgValueEqualsHook(context, 0, 0));
        // checkPermission and checkPermissionWithToken are handled differently: the first grants
        // several cases locally and rechecks as the host uid, while the second routes plugin uids
        // to ProcessRegistry.
        hooks.put("checkPermission", new CheckPermissionHook(context));
        hooks.put("checkPermissionWithToken", new CheckPermissionWithTokenHook(context));

        hooks.put("addPackageDependency", new ReplaceFirstPackageArgHook(context));
        hooks.put("updateDeviceOwner", new ReplaceFirstPackageArgHook(context));
        hooks.put("getPackageForIntentSender", new GetPackageForIntentSenderHook(context));
        hooks.put("getCurrentUser", new GetCurrentUserHook(context));

        hooks.put("unstableProviderDied", new UnstableProviderDiedHook(context));
        hooks.put("updateConfiguration", new FixedReturnHook(context, false));

        hooks.put("setAppLockedVerifying", new ReplaceAllPackageArgsHook(context));
        hooks.put("checkUriPermission", new CheckUriPermissionHook(context));
        // getRecentTasks and getTasks both patch the system's task list using the TaskInfo records
        // held by ProcessRegistry.
        hooks.put("getRecentTasks", new GetRecentTasksHook(context));
        hooks.put("handleApplicationWtf", new HandleApplicationWtfHook(context));
        hooks.put("refContentProvider", new RefContentProviderHook(context));
        hooks.put("isIntentSenderTargetedToPackage", new IsIntentSenderTargetedHook(context));

        // ActivityManager.TaskDescription and setTaskDescription exist from API 21, which matches
        // the @TargetApi on SetTaskDescriptionHook; on older releases the method is left unhooked.
        if (Build.VERSION.SDK_INT >= 21) {
            hooks.put("setTaskDescription", new SetTaskDescriptionHook(context));
        }
    }

    /**
     * Linear scan from startIndex for the first argument that is an instance of clazz, subclasses
     * included; null elements never match because isInstance(null) is false. Returns -1 for a null
     * array or no match. For example, with args {caller, "pkg", intent, "type"} and Intent.class
     * the result is 2.
     */
    private static int indexOfArg(Class<?> clazz, Object[] args, int startIndex) {
        if (args != null) {
            for (int i = startIndex; i < args.length; i++) {
                if (clazz.isInstance(args[i])) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * The cast to T is unchecked, so the caller's declared type must agree with clazz; null means
     * no argument of that type was present.
     */
    private static <T> T findArg(Class<?> clazz, Object[] args) {
        int index = indexOfArg(clazz, args, 0);
        return index != -1 ? (T) args[index] : null;
    }

    /**
     * Answers for pending intents recorded by GetIntentSenderHook. The result is true only if
     * every stored intent names a package or a component, and false as soon as one names neither
     * or when nothing was stored. A sender with no record, or a null target, goes to the inherited
     * invoke.
     */
    private class IsIntentSenderTargetedHook extends MethodHook {
        private IsIntentSenderTargetedHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            IInterface target = (IInterface) args[0];
            if (target != null) {
                PendingIntentData data = ProcessRegistry.INSTANCE.getPendingIntent(target.asBinder());
                if (data != null) {
                    if (data.intents == null) {
                        return false;
                    }
                    for (Intent intent : data.intents) {
                        // Redirected intents carry the plugin's original under
                        // EXTRA_TARGET_INTENT, so that inner intent is the one checked; intents
                        // that were not redirected lack the extra and are checked as they are.
                        Intent inner = intent.getParcelableExtra("com.qihoo.safe.clonemaster.core.EXTRA_TARGET_INTENT");
                        intent = inner != null ? inner : intent;
                        String pkg = intent.getPackage();
                        ComponentName cmp = intent.getComponent();
                        if (pkg == null && cmp == null) {
                            return false;
                        }
                    }
                    return true;
                }
            }
            return super.invoke(receiver, method, args);
        }
    }

    /**
     * Adds no behaviour of its own; refContentProvider calls go through the inherited MethodHook
     * invoke.
     */
    private class RefContentProviderHook extends MethodHook {
        private RefContentProviderHook(Context hostContext) {
            super(hostContext);
        }
    }

    /**
     * For tokens that ProcessRegistry knows as plugin service tokens, completion is reported to
     * the registry and null is returned without reaching the system. Every other token takes the
     * inherited package-argument path.
     */
    private class ServiceDoneExecutingHook extends ReplaceAllPackageArgsHook {
        public ServiceDoneExecutingHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            IBinder token = (IBinder) args[0];
            if (!ProcessRegistry.INSTANCE.isPluginServiceToken(token)) {
                return super.invoke(receiver, method, args);
            } else {
                // Unboxed in interface order as type, start id and result. A null in any of these
                // slots would throw NullPointerException here, before the registry is called.
                int type = (Integer) args[1];
                int startId = (Integer) args[2];
                int res = (Integer) args[3];
                ProcessRegistry.INSTANCE.serviceDoneExecuting(token, type, startId, res);
                return null;
            }
        }
    }

    /**
     * No override; navigateUpTo relies entirely on the inherited package-argument replacement.
     */
    private static class NavigateUpToHook extends ReplaceAllPackageArgsHook {
        private NavigateUpToHook(Context hostContext) {
            super(hostContext);
        }
    }

    private static class UnstableProviderDiedHook extends MethodHook {
        private UnstableProviderDiedHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // A null provider argument is answered at once with 0 and never reaches the system;
            // any other value is passed on.
            if (args[0] == null) {
                return 0;
            }
            return super.invoke(receiver, method, args);
        }
    }

    private static class GetCurrentUserHook extends MethodHook {
        private GetCurrentUserHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            try {
                // Builds a UserInfo through the mirrored constructor with id 0, the name "user"
                // and the primary flag, so every caller is told that user 0 is current. If
                // reflection throws, the error is logged and the system's own answer is returned
                // instead.
                return UserInfo.ctor.newInstance(new Object[] {0, "user",
                        UserInfo.FLAG_PRIMARY.get()});
            } catch (Throwable e) {
                Logger.error(TAG, "getCurrentUser exception", e);
            }
            return super.invoke(receiver, method, args);
        }
    }

    /**
     * Routes by uid. A uid that PackageManagerHelper maps to no plugin package gets the system's
     * answer; a plugin uid is checked by ProcessRegistry with the same pid, uid and caller token.
     */
    private static class CheckPermissionWithTokenHook extends CallingUidArgHook {
        private CheckPermissionWithTokenHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // Expected positions are permission, pid, uid and caller token; the casts assume
            // exactly that layout.
            String permission = (String) args[0];
            int pid = (Integer) args[1];
            int uid = (Integer) args[2];
            IBinder callerToken = (IBinder) args[3];
            int res;
            if (PackageManagerHelper.getInstance().getPluginPackageForUid(uid) == null) {
                // The inherited invoke must return a boxed Integer here; the result is compared
                // with PERMISSION_GRANTED only for logging.
                res = (Integer) super.invoke(receiver, method, args);
                Logger.debug(TAG, "checkPermissionWithToken (not plugin) [%b]: %s", res == PackageManager.PERMISSION_GRANTED, Arrays.toString(args));
            } else {
                res = ProcessRegistry.INSTANCE.checkPermissionWithToken(permission, pid, uid, callerToken);
                Logger.debug(TAG, "checkPermissionWithToken (plugin) [%b]: %s", res == PackageManager.PERMISSION_GRANTED, Arrays.toString(args));
            }
            return res;
        }
    }

    private static class CheckPermissionHook extends CallingUidArgHook {
        private CheckPermissionHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // Checks run in a fixed order and the first match wins. A null permission is denied.
            // The host process pid, the system uid, a Google permission asked for by a uid that
            // owns a Google package, and any permission PermissionBlacklist.isGranted accepts are
            // granted. Everything else is asked of the system under the host uid.
            String permission = (String) args[0];
            if (permission == null) {
                return PackageManager.PERMISSION_DENIED;
            }
            int pid = (Integer) args[1];
            int uid = (Integer) args[2];
            // Calls coming from the host pid reported by ProcessRegistry are granted without
            // asking the system.
            if (pid == ProcessRegistry.INSTANCE.getHostPid()) {
                Logger.debug(TAG, "checkPermission: PERMISSION_GRANTED (SVR)");
                return PackageManager.PERMISSION_GRANTED;
            }
            if (uid == Process.SYSTEM_UID) {
                Logger.debug(TAG, "checkPermission: PERMISSION_GRANTED (SYSTEM)");
                return PackageManager.PERMISSION_GRANTED;
            }
            // Both the permission string and at least one package of the uid must pass
            // GmsChecker.isGooglePackage. A uid for which getPackagesForUid returns null falls
            // through to the later checks.
            if (GmsChecker.isGooglePackage(permission)) {
                String[] pkgs = context.getPackageManager().getPackagesForUid(uid);
                if (pkgs != null) {
                    for (String pkg : pkgs) {
                        if (GmsChecker.isGooglePackage(pkg)) {
                            Logger.debug(TAG, "checkPermission: PERMISSION_GRANTED (GOOGLE), %s", permission);
                            return PackageManager.PERMISSION_GRANTED;
                        }
                    }
                }
            }
            if (PermissionBlacklist.isGranted(permission)) {
                Logger.debug(TAG, "checkPermission: PERMISSION_GRANTED (white list), %s", permission);
                return PackageManager.PERMISSION_GRANTED;
            }
            // The uid slot is overwritten with the host uid before the real check, so the system
            // judges the permissions the host process holds. For example, a query for a plugin's
            // uid becomes a query for getHostUid() with the same pid and permission.
            args[2] = ProcessRegistry.INSTANCE.getHostUid();
            int res = (Integer) super.invoke(receiver, method, args);
            Logger.debug(TAG, "checkPermission: %s, %s", res == PackageManager.PERMISSION_GRANTED ? "PERMISSION_GRANTED" : "PERMISSION_DENIED", Arrays.toString(args));
            return res;
        }
    }

    /**
     * Swaps a plugin package name in the first argument for the host package, since the system
     * knows plugins only through the host. A non-string, null or non-plugin first argument passes
     * unchanged.
     */
    private static class SetPackageAskScreenCompatHook extends ReplaceAllPackageArgsHook {
        private SetPackageAskScreenCompatHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            if (args != null && args.length > 0 && args[0] != null && args[0] instanceof String) {
                String packageName = (String) args[0];
                if (pluginManager.isPluginPackage(packageName)) {
                    args[0] = context.getPackageName();
                }
            }
            return super.invoke(receiver, method, args);
        }
    }

    /**
     * Same swap of a plugin package in args[0] for the host package before the inherited invoke
     * runs; the length and type checks make a missing or non-string argument a no-op.
     */
    private static class GetPackageAskScreenCompatHook extends ReplaceAllPackageArgsHook {
        private GetPackageAskScreenCompatHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            if (args != null && args.length > 0 && args[0] != null && args[0] instanceof String) {
                String packageName = (String) args[0];
                if (pluginManager.isPluginPackage(packageName)) {
                    args[0] = context.getPackageName();
                }
            }
            return super.invoke(receiver, method, args);
        }
    }

    /**
     * Replaces a plugin package in args[0] with the host package, so the setting is applied to the
     * host package on the plugin's behalf.
     */
    private static class SetPackageScreenCompatModeHook extends ReplaceAllPackageArgsHook {
        private SetPackageScreenCompatModeHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            if (args != null && args.length > 0 && args[0] != null && args[0] instanceof String) {
                String packageName = (String) args[0];
                if (pluginManager.isPluginPackage(packageName)) {
                    args[0] = context.getPackageName();
                }
            }
            return super.invoke(receiver, method, args);
        }
    }

    /**
     * Reads the mode for the host package whenever args[0] names a plugin package; other package
     * names are queried as given.
     */
    private static class GetPackageScreenCompatModeHook extends ReplaceAllPackageArgsHook {
        private GetPackageScreenCompatModeHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            if (args != null && args.length > 0 && args[0] != null && args[0] instanceof String) {
                String packageName = (String) args[0];
                if (pluginManager.isPluginPackage(packageName)) {
                    args[0] = context.getPackageName();
                }
            }
            return super.invoke(receiver, method, args);
        }
    }

    private static class StartActivitiesHook extends ReplaceAllPackageArgsHook {

        private StartActivitiesHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // Each argument is located by type instead of by position, so the layout may differ
            // between releases. Only the Intent[] is required; the resolved types, calling
            // activity token and options fall back to null when absent.
            int intentsIndex = indexOfArg(Intent[].class, args, 0);
            int resolvedTypesIndex = indexOfArg(String[].class, args, 0);
            int callingActivityIndex = indexOfArg(IBinder.class, args, 0);
            int optionsIndex = indexOfArg(Bundle.class, args, 0);
            Intent[] intents = (Intent[]) args[intentsIndex];
            String[] resolvedTypes = resolvedTypesIndex != -1 ? (String[]) args[resolvedTypesIndex] : null;
            IBinder callingActivity = callingActivityIndex != -1 ? (IBinder) args[callingActivityIndex] : null;
            Bundle options = optionsIndex != -1 ? (Bundle) args[optionsIndex] : null;
            // The whole batch is started by ProcessRegistry and the system method is never called.
            // The current user id comes from ActivityThreadHolder.getDefault(), the same value
            // BindServiceHook uses as a user id.
            return ProcessRegistry.INSTANCE.startActivities(intents, resolvedTypes, callingActivity, options, ActivityThreadHolder.getDefault());
        }
    }

    private static class GetRecentTasksHook extends MethodHook {
        private GetRecentTasksHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // The system is called first; then each task that ProcessRegistry tracks by task id
            // gets the activities and base intent the registry recorded for it.
            Object res = super.invoke(receiver, method, args);
            List< ActivityManager.RecentTaskInfo> list;
            // The system may return a ParceledListSlice instead of a plain List. The list is
            // unwrapped here, edited in place, and wrapped again at return on API 24 and above.
            if (ParceledListSliceCompat.isParceledListSlice(res)) {
                list = ParceledListSlice.getList.call(res);
            } else {
                list = (List< ActivityManager.RecentTaskInfo>) res;
            }
            for (ActivityManager.RecentTaskInfo task : list) {
                TaskInfo info = ProcessRegistry.INSTANCE.getTaskInfo(task.id);
                if (info != null) {
                    // baseActivity and topActivity are written only from API 23, while
                    // origActivity and baseIntent are written on every level.
                    if (Build.VERSION.SDK_INT >= 23) {
                        task.baseActivity = info.baseActivity;
                        task.topActivity = info.topActivity;
                    }
                    task.origActivity = info.baseActivity;
                    task.baseIntent = info.baseIntent;
                }
            }
            return Build.VERSION.SDK_INT >= 24 ? ParceledListSliceCompat.create(list) : list;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static class SetTaskDescriptionHook extends MethodHook {
        private SetTaskDescriptionHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // The TaskDescription is read from args[1] and written back to the same slot before
            // the call is forwarded.
            ActivityManager.TaskDescription td = (ActivityManager.TaskDescription) args[1];
            String label = td.getLabel();
            Bitmap icon = td.getIcon();
            // When the label or icon is missing, the running plugin Application supplies its own
            // label and icon. A new TaskDescription is built that keeps the original primary
            // color. If loading throws, the error is logged and the original description is kept.
            if (label == null || icon == null) {
                Application app = PluginProcessManager.getInstance().getApplication();
                if (app != null) {
                    try {
                        if (label == null) {
                            label = app.getApplicationInfo().loadLabel(app.getPackageManager()).toString();
                        }
                        if (icon == null) {
                            Drawable d = app.getApplicationInfo().loadIcon(app.getPackageManager());
                            if (d != null) {
                                // A loaded icon Drawable is turned into a Bitmap by
                                // ColorResolver.toBitmap; a null drawable leaves the icon null.
                                icon = ColorResolver.toBitmap(d);
                            }
                        }
                        td = new ActivityManager.TaskDescription(label, icon, td.getPrimaryColor());
                    } catch (Throwable e) {
                        Logger.error(TAG, "setTaskDescription exception", e);
                    }
                }
            }
            // An optional TaskDescriptionDelegate from PackageManagerHelper gets the last word,
            // after the fallbacks above; with none set, the description passes unchanged.
            TaskDescriptionDelegate tdProvider = pluginManager.getTaskDescriptionDelegate();
            if (tdProvider != null) {
                td = tdProvider.apply(td);
            }
            args[1] = td;
            return super.invoke(receiver, method, args);
        }
    }

    private static class CheckUriPermissionHook extends MethodHook {
        private CheckUriPermissionHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // Every URI permission check is answered PERMISSION_GRANTED locally; the system is
            // never asked.
            return PackageManager.PERMISSION_GRANTED;
        }
    }

    private static class CheckGrantUriPermissionHook extends ReplaceAllPackageArgsHook {
        private CheckGrantUriPermissionHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // Here the package is the second argument, so args[1] is the slot compared and
            // replaced with the host package when it names a plugin.
            if (args != null && args.length > 1 && args[1] != null && args[1] instanceof String) {
                String packageName = (String) args[1];
                if (pluginManager.isPluginPackage(packageName)) {
                    args[1] = context.getPackageName();
                }
            }
            return super.invoke(receiver, method, args);
        }
    }

    private static class GrantUriPermissionFromOwnerHook extends ReplaceAllPackageArgsHook {
        private GrantUriPermissionFromOwnerHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // The package is the third argument here; a plugin name in args[2] becomes the host
            // package before the call.
            if (args != null && args.length > 2 && args[2] != null && args[2] instanceof String) {
                String packageName = (String) args[2];
                if (pluginManager.isPluginPackage(packageName)) {
                    args[2] = context.getPackageName();
                }
            }
            return super.invoke(receiver, method, args);
        }
    }

    private static class CrashApplicationHook extends ReplaceAllPackageArgsHook {
        private CrashApplicationHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // The crash target package sits in args[2]; a plugin package there is replaced by the
            // host package, so the call is addressed to the host.
            if (args != null && args.length > 2 && args[2] != null && args[2] instanceof String) {
                String packageName = (String) args[2];
                if (pluginManager.isPluginPackage(packageName)) {
                    args[2] = context.getPackageName();
                }
            }
            return super.invoke(receiver, method, args);
        }
    }

    /**
     * No override; getMyMemoryState is covered by the inherited package-argument replacement
     * alone.
     */
    private static class GetMyMemoryStateHook extends ReplaceAllPackageArgsHook {
        private GetMyMemoryStateHook(Context hostContext) {
            super(hostContext);
        }
    }

    private static class GetRunningExternalApplicationsHook extends ReplaceAllPackageArgsHook {
        private GetRunningExternalApplicationsHook(Context hostContext) {
            super(hostContext);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // The system is called first. Each ApplicationInfo in the result that belongs to a
            // plugin package is then replaced in place with PackageManagerHelper's own
            // ApplicationInfo for that package. A null, non-list or empty result is returned
            // untouched.
            Object result = super.invoke(receiver, method, args);
            if (result != null && result instanceof List && ((List<?>) result).size() > 0) {
                List<?> list = (List<?>) result;
                // Matches are collected in a first pass and replaced in a second, so the list is
                // never modified while it is being iterated.
                List<ApplicationInfo> pluginList = new ArrayList<>(2);
                for (Object item : list) {
                    if (item instanceof ApplicationInfo) {
                        ApplicationInfo info = (ApplicationInfo) item;
                        if (pluginManager.isPluginPackage(info.packageName)) {
                            pluginList.add(info);
                        }
                    }
                }
                if (pluginList.size() > 0) {
                    for (ApplicationInfo info : pluginList) {
                        // indexOf finds the same element gathered in the first pass. The set()
                        // call needs the returned list to support replacement.
                        int index = list.indexOf(info);
                        if (index >= 0) {
                            // When PackageManagerHelper has no info for the package, the system's
                            // entry stays in place.
                            ApplicationInfo newInfo = pluginManager.getApplicationInfo(info.packageName, 0);
                            if (newInfo != null) {
                                ((List<ApplicationInfo>) list).set(index, newInfo);
                            }
                        }
                    }
                }
            }
            return result;
        }
    }

    private static class GetRunningAppProcessesHook extends MethodHook {
        private GetRunningAppProcessesHook(Context hostContext) {
            super(hostContext);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // Each process the system reports is either rewritten or filtered. A pid known to
            // ProcessRegistry takes on the plugin process name, its package list and a uid derived
            // from the virtual uid. An unknown pid is removed unless one of its packages is
            // visible by FileUtils.isVisiblePackage or its name starts with the host package name.
            List<ActivityManager.RunningAppProcessInfo> list = (List<ActivityManager.RunningAppProcessInfo>) super.invoke(receiver, method, args);
            if (list != null) {
                for (Iterator<ActivityManager.RunningAppProcessInfo> iter = list.iterator(); iter.hasNext();) {
                    ActivityManager.RunningAppProcessInfo info = iter.next();
                    ProcessRecord record = ProcessRegistry.INSTANCE.getProcess(info.pid);
                    if (record != null) {
                        if (record.packages != null && record.packages.size() > 0) {
                            info.processName = record.processName;
                            info.pkgList = record.packages.toArray(new String[record.packages.size()]);
                            // The virtual uid is reduced modulo 100000; for example 1010050
                            // becomes 10050.
                            info.uid = (ProcessRegistry.INSTANCE.getVUidByPid(info.pid)) % 100000;
                        } else {
                            // A registered process with no packages keeps its system entry and is
                            // only logged.
                            Logger.warn(TAG, "getRunningAppProcesses no package: %s, %d", info.processName, info.pid);
                        }
                    } else {
                        boolean isPkgCorePlugin = false;
                        for (String pkg : info.pkgList) {
                            if (FileUtils.isVisiblePackage(context, pkg)) {
                                isPkgCorePlugin = true;
                                break;
                            }
                        }
                        if (!isPkgCorePlugin && !info.processName.startsWith(context.getPackageName())) {
                            // Removal goes through the iterator, which avoids a
                            // ConcurrentModificationException during the loop.
                            iter.remove();
                        }
                    }
                }
            }
            return list;
        }
    }

    private static class ForceStopPackageHook extends ReplaceAllPackageArgsHook {
        private ForceStopPackageHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // For a plugin package, ProcessRegistry kills the plugin's application and null is
            // returned, so the system is not asked. Any other package goes through the inherited
            // path.
            if (args != null && args.length > 0 && args[0] != null && args[0] instanceof String) {
                String packageName = (String) args[0];
                if (pluginManager.isPluginPackage(packageName)) {
                    ProcessRegistry.INSTANCE.killApplication(packageName);
                    return null;
                }
            }
            return super.invoke(receiver, method, args);
        }
    }

    private static class KillBackgroundProcessesHook extends ReplaceAllPackageArgsHook {
        private KillBackgroundProcessesHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // For a plugin package only ProcessRegistry's background processes for it are killed,
            // and the system call is skipped.
            if (args != null && args.length > 0 && args[0] != null && args[0] instanceof String) {
                String packageName = (String) args[0];
                if (pluginManager.isPluginPackage(packageName)) {
                    ProcessRegistry.INSTANCE.killBackgroundProcesses(packageName);
                    return null;
                }
            }
            return super.invoke(receiver, method, args);
        }
    }

    private static class GetPersistedUriPermissionsHook extends ReplaceAllPackageArgsHook {
        private GetPersistedUriPermissionsHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // Persisted URI permissions are queried under the host package whenever args[0] names
            // a plugin package.
            if (args != null && args.length > 0 && args[0] != null && args[0] instanceof String) {
                String packageName = (String) args[0];
                if (pluginManager.isPluginPackage(packageName)) {
                    args[0] = context.getPackageName();
                }
            }
            return super.invoke(receiver, method, args);
        }
    }

    private static class GrantUriPermissionHook extends ReplaceAllPackageArgsHook {
        private GrantUriPermissionHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // The target package of the grant is args[1]; a plugin name there becomes the host
            // package.
            if (args != null && args.length > 1 && args[1] != null && args[1] instanceof String) {
                String packageName = (String) args[1];
                if (pluginManager.isPluginPackage(packageName)) {
                    args[1] = context.getPackageName();
                }
            }
            return super.invoke(receiver, method, args);
        }
    }

    private static class HandleIncomingUserHook extends ReplaceAllPackageArgsHook {
        private HandleIncomingUserHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // The package name is the seventh argument, so at least seven arguments are required
            // before args[6] is inspected and replaced.
            if (args != null && args.length > 6 && args[6] != null && args[6] instanceof String) {
                String packageName = (String) args[6];
                if (pluginManager.isPluginPackage(packageName)) {
                    args[6] = context.getPackageName();
                }
            }
            return super.invoke(receiver, method, args);
        }
    }

    private static class ClearApplicationUserDataHook extends ReplaceAllPackageArgsHook {
        private ClearApplicationUserDataHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // For a plugin package, PackageManagerHelper clears the data, the optional observer
            // (args[1] if present, else null) is passed along, and true is returned without
            // calling the system.
            if (args != null && args.length > 0 && args[0] != null && args[0] instanceof String) {
                String packageName = (String) args[0];
                if (pluginManager.isPluginPackage(packageName)) {
                    Object observer = args.length > 1 ? args[1] : null;
                    pluginManager.clearApplicationUserData(packageName, observer);
                    return true;
                }
            }
            return super.invoke(receiver, method, args);
        }
    }

    private static class GetPackageForIntentSenderHook extends ReplaceAllPackageArgsHook {
        private GetPackageForIntentSenderHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // Senders recorded by GetIntentSenderHook report the plugin package that created them,
            // not the host package under which the system registered them. An unknown sender goes
            // to the system.
            IInterface target = (IInterface) args[0];
            if (target != null) {
                PendingIntentData data = ProcessRegistry.INSTANCE.getPendingIntent(target.asBinder());
                if (data != null) {
                    return data.packageName;
                }
            }
            return super.invoke(receiver, method, args);
        }
    }

    private static class GetIntentSenderHook extends ReplaceAllPackageArgsHook {
        private GetIntentSenderHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // Rewrites every intent of a new pending intent so that it goes through a host stub
            // component. The sender is then registered with the system as the host, and the plugin
            // package and intents are recorded in ProcessRegistry under the returned binder.
            Logger.debug(TAG, "[PendingIntent] getIntentSender args: %s", Arrays.toString(args));
            // getIntentSenderWithFeature has a feature id after the package
            int offset = "getIntentSenderWithFeature".equals(method.getName()) ? 1 : 0;
            // The package stays at args[1] in both forms. The request code, intents, resolved
            // types and flags all move one slot later in the feature-id form.
            String packageName = (String) args[1];
            String[] resolvedTypes = (String[]) args[6 + offset];
            int type = (Integer) args[0];
            int flags = (Integer) args[7 + offset];
            int requestCode = (Integer) args[4 + offset];
            Intent[] intents = (Intent[]) args[5 + offset];
            // FLAG_UPDATE_CURRENT is turned into FLAG_CANCEL_CURRENT, FLAG_NO_CREATE is dropped with it
            if ((flags & PendingIntent.FLAG_UPDATE_CURRENT) != 0) {
                // Example: FLAG_UPDATE_CURRENT | FLAG_ONE_SHOT becomes FLAG_CANCEL_CURRENT |
                // FLAG_ONE_SHOT. Flags without FLAG_UPDATE_CURRENT are kept as they are.
                flags = (flags & ~(PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_NO_CREATE)) | PendingIntent.FLAG_CANCEL_CURRENT;
            }
            Logger.debug(TAG, "[PendingIntent] getIntentSender (%s): %s", describeType(type), Arrays.toString(intents));
            for (int i = 0; i < intents.length; i++) {
                // An intent with the crash action sends the whole call to the system as received,
                // without the host package, request-code or flag rewrites below.
                if ("com.qihoo.safe.clonemaster.core.ACTION_CRASH".equals(intents[i].getAction())) {
                    Logger.debug(TAG, "[PendingIntent] not redirect pending intent: %s", intents[i]);
                    return super.invoke(receiver, method, args);
                }
                if (resolvedTypes != null && resolvedTypes.length > i) {
                    // The resolved type is folded into the intent itself, so it travels with the
                    // original when that intent is wrapped inside the redirect.
                    intents[i].setDataAndType(intents[i].getData(), resolvedTypes[i]);
                }
                // The plugin package is passed both as the package and as the creator recorded in
                // the redirect's extras.
                Intent redirect = redirectIntent(packageName, type, packageName, intents[i], requestCode);
                Logger.debug(TAG, "[PendingIntent] getIntentSender redirect %s -> %s", intents[i], redirect);
                // A null redirect (activity-result or unknown type) keeps the original intent in
                // the array.
                if (redirect != null) {
                    intents[i] = redirect;
                }
            }
            // The call is made as the host package. The request code is replaced by the hash of
            // the plugin package, a colon and the original code. Requests like "a:1" and "b:1"
            // from two plugins thus yield different codes unless their hashes collide.
            args[7 + offset] = flags;
            args[1] = context.getPackageName();
            args[4 + offset] = (packageName + ":" + Integer.toString(requestCode)).hashCode();
            Object lastArg = args[args.length - 1];
            if (lastArg instanceof Integer) {
                // Any trailing Integer argument is forced to 0 before the system call.
                args[args.length - 1] = 0;
            }
            IInterface pIntent = (IInterface) super.invoke(receiver, method, args);
            if (pIntent != null && packageName != null) {
                // The recorded binder is what IsIntentSenderTargetedHook and
                // GetPackageForIntentSenderHook look up later. It is recorded only when the system
                // returned a sender and a package name was given.
                ProcessRegistry.INSTANCE.addPendingIntent(pIntent.asBinder(), packageName, intents);
            }
            return pIntent;
        }

        private Intent redirectIntent(String packageName, int type, String creator, Intent intent, int requestCode) {
            // cloneFilter copies the matching-relevant parts of the intent without its extras. The
            // original is then attached whole as an extra instead of being carried field by field.
            Intent redirect = intent.cloneFilter();
            switch (type) {
                // Type 1 (broadcast, per describeType) always targets the stub receiver. Types 2
                // and 4 switch to the stub activity or service only when PackageManagerHelper
                // resolves a plugin component; otherwise the clone keeps the intent's own target
                // but still gains the extras.
                case 1: {
                    redirect.setClass(context, PendingIntentStubReceiver.class);
                } break;
                case 2: {
                    if (pluginManager.resolveActivityInfo(intent, 0) != null) {
                        redirect.setClass(context, PendingIntentStubActivity.class);
                    }
                } break;
                case 4: {
                    if (pluginManager.resolveServiceInfo(intent, 0) != null) {
                        redirect.setClass(context, PendingIntentStubService.class);
                    }
                } break;
                // Type 3 (activity result) and any other value return null, which leaves the
                // caller's intent unwrapped.
                default:
                    return null;
            }
            // The extras class loader is taken from IntentClassLoaders for the plugin package, so
            // the parcelable extras are unmarshalled with that package's loader.
            redirect.setExtrasClassLoader(IntentClassLoaders.getClassLoader(packageName));
            // The user id, the wrapped original intent, the creator package, the request code and
            // an inner marker all travel with the redirect as extras.
            redirect.putExtra("com.qihoo.safe.clonemaster.core.EXTRA_USER_ID", ActivityThreadHolder.getDefault());
            redirect.putExtra("com.qihoo.safe.clonemaster.core.EXTRA_TARGET_INTENT", intent);
            redirect.putExtra("com.qihoo.safe.clonemaster.core.EXTRA_CREATOR", creator);
            redirect.putExtra("com.qihoo.safe.clonemaster.core.EXTRA_REQUEST_CODE", requestCode);
            redirect.putExtra("com.qihoo.safe.clonemaster.core.EXTRA_INNER", true);
            return redirect;
        }

        /**
         * Used only for log text; unknown values show as, for example, "unknown [7]".
         */
        private String describeType(int type) {
            String typeStr;
            switch (type) {
                case 1:
                    typeStr = "broadcast";
                    break;
                case 2:
                    typeStr = "activity";
                    break;
                case 3:
                    typeStr = "activity result";
                    break;
                case 4:
                    typeStr = "service";
                    break;
                default:
                    typeStr = "unknown [" + type + "]";
                    break;
            }
            return typeStr;
        }
    }

    private static class GetPackageForTokenHook extends ReplaceAllPackageArgsHook {
        private GetPackageForTokenHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            IBinder token = (IBinder) args[0];
            // ProcessRegistry is asked first. The system answers only for tokens the registry does
            // not know, which it signals by returning null.
            Object res = ProcessRegistry.INSTANCE.getPackageForToken(token);
            if (res == null) {
                res = super.invoke(receiver, method, args);
            }
            return res;
        }
    }

    private static class GetActivityClassForTokenHook extends ReplaceAllPackageArgsHook {
        private GetActivityClassForTokenHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            IBinder token = (IBinder) args[0];
            // Always answered by ProcessRegistry with no fallback to the system, even when the
            // registry has nothing for the token.
            return ProcessRegistry.INSTANCE.getActivityForToken(token);
        }
    }

    /**
     * No override; startInstrumentation relies on the inherited package-argument replacement.
     */
    private static class StartInstrumentationHook extends ReplaceAllPackageArgsHook {
        private StartInstrumentationHook(Context hostContext) {
            super(hostContext);
        }
    }

    private static class KillApplicationProcessHook extends ReplaceAllPackageArgsHook {
        private KillApplicationProcessHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // Any string first argument, plugin or not, goes to ProcessRegistry together with the
            // uid from args[1], and null is returned. The system is called only when args[0] is
            // missing or is not a string.
            if (args != null && args.length > 0 && args[0] != null && args[0] instanceof String) {
                String packageName = (String) args[0];
                int uid = (Integer) args[1];
                ProcessRegistry.INSTANCE.killApplicationProcess(packageName, uid);
                return null;
            }
            return super.invoke(receiver, method, args);
        }
    }

    private static class UnbindBackupAgentHook extends ReplaceAllPackageArgsHook {
        private UnbindBackupAgentHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // The first argument is an ApplicationInfo here. For a plugin package it is swapped
            // for the host's ApplicationInfo before unbinding.
            if (args != null && args.length > 0 && args[0] != null && args[0] instanceof ApplicationInfo) {
                ApplicationInfo appInfo = (ApplicationInfo) args[0];
                if (pluginManager.isPluginPackage(appInfo.packageName)) {
                    args[0] = context.getApplicationInfo();
                }
            }
            return super.invoke(receiver, method, args);
        }
    }

    private static class BackupAgentCreatedHook extends ReplaceAllPackageArgsHook {
        private BackupAgentCreatedHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // A plugin package name in args[0] becomes the host package before the created agent
            // is reported to the system.
            if (args != null && args.length > 0 && args[0] != null && args[0] instanceof String) {
                String packageName = (String) args[0];
                if (pluginManager.isPluginPackage(packageName)) {
                    args[0] = context.getPackageName();
                }
            }
            return super.invoke(receiver, method, args);
        }
    }

    private static class BindBackupAgentHook extends ReplaceAllPackageArgsHook {
        private BindBackupAgentHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // Binding a backup agent for a plugin is requested with the host's ApplicationInfo in
            // place of the plugin's.
            if (args != null && args.length > 0 && args[0] != null && args[0] instanceof ApplicationInfo) {
                ApplicationInfo appInfo = (ApplicationInfo) args[0];
                if (pluginManager.isPluginPackage(appInfo.packageName)) {
                    args[0] = context.getApplicationInfo();
                }
            }
            return super.invoke(receiver, method, args);
        }
    }

    private static class PeekServiceHook extends ReplaceAllPackageArgsHook {
        private PeekServiceHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            Intent intent = (Intent) args[0];
            String resolvedType = (String) args[1];
            // ProcessRegistry answers only when the intent resolves to a plugin service; otherwise
            // the system's peekService runs.
            if (PackageManagerHelper.getInstance().resolveServiceInfo(intent, 0) != null) {
                return ProcessRegistry.INSTANCE.peekService(intent, resolvedType);
            }
            return super.invoke(receiver, method, args);
        }
    }

    private static class UnbindFinishedHook extends ReplaceAllPackageArgsHook {
        private UnbindFinishedHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // Only plugin service tokens are handled by ProcessRegistry, which receives the intent
            // and rebind flag; the system is not called for them and null is returned.
            IBinder token = (IBinder) args[0];
            if (!ProcessRegistry.INSTANCE.isPluginServiceToken(token)) {
                return super.invoke(receiver, method, args);
            }
            Intent intent = (Intent) args[1];
            boolean doRebind = (Boolean) args[2];
            ProcessRegistry.INSTANCE.unbindFinished(token, intent, doRebind);
            return null;
        }
    }

    private static class PublishServiceHook extends ReplaceAllPackageArgsHook {
        private PublishServiceHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // For plugin service tokens the published binder goes to ProcessRegistry instead of
            // the system; other tokens follow the inherited path.
            IBinder token = (IBinder) args[0];
            if (!ProcessRegistry.INSTANCE.isPluginServiceToken(token)) {
                return super.invoke(receiver, method, args);
            }
            Intent intent = (Intent) args[1];
            IBinder service = (IBinder) args[2];
            ProcessRegistry.INSTANCE.publishService(token, intent, service);
            return null;
        }
    }

    private static class UnbindServiceHook extends ReplaceAllPackageArgsHook {
        private UnbindServiceHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // The delegate registered by BindServiceHook is removed here, and its presence decides
            // the route. With no delegate the connection was bound through the system and is
            // unbound there; otherwise ProcessRegistry unbinds it and its result is returned.
            IServiceConnection connection = (IServiceConnection) args[0];
            ServiceConnectionDelegate sc = ServiceConnectionDelegate.remove(connection);
            if (sc == null) {
                Logger.debug(TAG, "unbindService (original, no delegate): %s", connection);
                return super.invoke(receiver, method, args);
            }
            Logger.debug(TAG, "unbindService: %s, %s", sc, connection);
            return ProcessRegistry.INSTANCE.unbindService(sc);
        }
    }

    private static class BindServiceHook extends ReplaceAllPackageArgsHook {
        private BindServiceHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // Fixed positions: intent at 2, resolved type at 3, connection at 4 and flags at 5.
            // The flags are read through Number, so any boxed numeric type is accepted.
            Intent intent = (Intent) args[2];
            String resolvedType = (String) args[3];
            IServiceConnection connection = (IServiceConnection) args[4];
            int flags = ((Number) args[5]).intValue();
            int userId = ActivityThreadHolder.getDefault();
            // The target package is taken from the explicit component when present, otherwise from
            // the intent's package. Both can be null for an implicit intent.
            String pkg = null;
            if (intent.getComponent() != null) {
                pkg = intent.getComponent().getPackageName();
            } else {
                pkg = intent.getPackage();
            }
            // Guava's Strings.nullToEmpty turns a null package into "", which compares unequal to
            // the host package instead of throwing. Only services of the host's own package bind
            // directly through the system.
            if (context.getPackageName().equals(com.google.common.base.Strings.nullToEmpty(pkg))) {
                Object res = super.invoke(receiver, method, args);
                Logger.debug(TAG, "service from host package: %s -> %s", intent, res);
                return res;
            }
            // The delegate is created or fetched before asking ProcessRegistry, which returns a
            // negative value when it does not handle the intent.
            ServiceConnectionDelegate sc = ServiceConnectionDelegate.getOrCreate(connection);
            Logger.debug(TAG, "bindService: %s, %s, %s", intent, sc, connection);
            int res = ProcessRegistry.INSTANCE.bindService(intent, resolvedType, sc, flags, userId);
            // A negative registry result drops the delegate and asks the system. A negative system
            // result is reported as 0, so the caller sees a failed bind either way. For example, a
            // system result of -1 becomes 0, while 1 is passed through.
            if (res < 0) {
                ServiceConnectionDelegate.remove(connection);
                int originalResult = (Integer) super.invoke(receiver, method, args);
                if (originalResult >= 0) {
                    if (originalResult == 0) {
                        Logger.warn(TAG, "bindService (not plugin) failed: %s, %d", intent, originalResult);
                    } else {
                        Logger.debug(TAG, "bindService (not plugin): %s, %d", intent, originalResult);
                    }
                    return originalResult;
                } else {
                    Logger.warn(TAG, "bindService (not plugin) but not allowed: %s, %d", intent, originalResult);
                }
                return 0;
            } else {
                // A registry result of 0 means failure. The delegate is removed, so a later
                // unbindService goes to the system rather than the registry.
                if (res == 0) {
                    Logger.warn(TAG, "bindService result (fail): %s, %s, %s", intent, sc, connection);
                    ServiceConnectionDelegate.remove(connection);
                }
                Logger.debug(TAG, "bindService result: %s, %s, %s", intent, sc, connection);
            }
            return res;
        }
    }

    private static class SetServiceForegroundHook extends ReplaceAllPackageArgsHook {
        private SetServiceForegroundHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            Logger.debug(TAG, "setServiceForeground: " + Arrays.toString(args));
            ComponentName className = (ComponentName) args[0];
            // Foreground state for plugin components is kept by ProcessRegistry with the token,
            // notification id and notification, and the system call is skipped.
            if (pluginManager.isPluginComponent(className)) {
                IBinder token = (IBinder) args[1];
                int id = (Integer) args[2];
                Notification notification = (Notification) args[3];
                boolean removeNotification = false;
                // Below API 24 a fifth boolean argument says whether to remove the notification.
                // On later levels it is left false here.
                if (Build.VERSION.SDK_INT < 24) {
                    removeNotification = (Boolean) args[4];
                }
                ProcessRegistry.INSTANCE.setServiceForeground(className, token, id, notification, removeNotification);
                return null;
            }
            return super.invoke(receiver, method, args);
        }
    }

    private static class StopServiceTokenHook extends ReplaceAllPackageArgsHook {
        private StopServiceTokenHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // At least three arguments are required; a plugin component's stop request is answered
            // by ProcessRegistry with the token and start id.
            if (args != null && args.length > 2) {
                ComponentName className = (ComponentName) args[0];
                if (pluginManager.isPluginComponent(className)) {
                    IBinder token = (IBinder) args[1];
                    Integer startId = (Integer) args[2];
                    return ProcessRegistry.INSTANCE.stopServiceToken(className, token, startId);
                }
            }
            return super.invoke(receiver, method, args);
        }
    }
    private static class StopServiceHook extends MethodHook {
        private StopServiceHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            IInterface caller = (IInterface) args[0];
            Intent service = (Intent) args[1];
            String resolvedType = (String) args[2];
            // The resolved type is written into the intent before lookup. ProcessRegistry returns
            // a negative value for services it does not own, and only then is the system asked.
            service.setDataAndType(service.getData(), resolvedType);
            int res = ProcessRegistry.INSTANCE.stopService(caller, service, resolvedType);
            if (res < 0) {
                Logger.debug(TAG, "stopService but not plugin: %s", service);
                return super.invoke(receiver, method, args);
            }
            return res;
        }
    }

    private static class StartServiceHook extends MethodHook {
        private StartServiceHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            IInterface caller = (IInterface) args[0];
            Intent service = (Intent) args[1];
            String resolvedType = (String) args[2];
            // ProcessRegistry is tried first. If it returns null, an intent that resolves to a
            // plugin service counts as a plugin failure and returns null without trying the
            // system. Any other intent is started by the system.
            ComponentName className = ProcessRegistry.INSTANCE.startService(caller, service, resolvedType);
            if (className == null) {
                if (PackageManagerHelper.getInstance().resolveServiceInfo(service, 0) != null) {
                    Logger.error(TAG, "startService (plugin, fail): %s", Arrays.toString(args));
                    return null;
                } else {
                    className = (ComponentName) super.invoke(receiver, method, args);
                    // The system reports some failures with a component whose package name begins
                    // with "!"; such results are turned into null.
                    if (className != null && className.getPackageName().startsWith("!")) {
                        Logger.warn(TAG, "startService (original, failed): %s, %s", className, Arrays.toString(args));
                        return null;
                    } else {
                        Logger.debug(TAG, "startService (original): %s, %s", className, Arrays.toString(args));
                    }
                }
            }
            Logger.debug(TAG, "startService (plugin): %s", Arrays.toString(args));
            return className;
        }
    }

    private static class GetRunningServiceControlPanelHook extends ReplaceAllPackageArgsHook {
        private GetRunningServiceControlPanelHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            ComponentName service = (ComponentName) args[0];
            // A control-panel PendingIntent held by ProcessRegistry for the component takes
            // precedence; otherwise the system is asked.
            PendingIntent pendingIntent = ProcessRegistry.INSTANCE.getRunningServiceControlPanel(service);
            if (pendingIntent != null) {
                Logger.debug(TAG, "getRunningServiceControlPanel (found): %s, %s", pendingIntent, service);
                return pendingIntent;
            }
            Logger.debug(TAG, "getRunningServiceControlPanel: %s", service);
            return super.invoke(receiver, method, args);
        }
    }

    /**
     * No override; publishContentProviders relies on the inherited package-argument replacement.
     */
    private static class PublishContentProvidersHook extends ReplaceAllPackageArgsHook {
        private PublishContentProvidersHook(Context hostContext) {
            super(hostContext);
        }
    }

    private static class RemoveContentProviderExternalHook extends ReplaceAllPackageArgsHook {
        private RemoveContentProviderExternalHook(Context hostContext) {
            super(hostContext);
        }
    }

    /**
     * Adds nothing, so external lookups get exactly the same plugin and proxy handling as
     * getContentProvider.
     */
    private static class GetContentProviderExternalHook extends GetContentProviderHook {
        private GetContentProviderExternalHook(Context hostContext) {
            super(hostContext);
        }
    }

    private static class GetContentProviderHook extends ReplaceAllPackageArgsHook {
        private GetContentProviderHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // from API 29 a calling package comes before the authority
            int offset = args != null && args.length > 4 ? 1 : 0;
            // The authority must be a String at 1 + offset. Otherwise the arguments are logged as
            // invalid and the call is passed on unchanged.
            if (args == null || args.length <= 1 + offset || !(args[1 + offset] instanceof String)) {
                Logger.error(TAG, "getContentProvider but invalid args: %s", Arrays.toString(args));
                return super.invoke(receiver, method, args);
            }
            Logger.debug(TAG, "getContentProvider: %s", Arrays.toString(args));
            String auth = (String) args[1 + offset];
            // User id and stable flag follow the authority. Both are unboxed, so nulls in these
            // slots would throw.
            int userId = (Integer) args[2 + offset];
            boolean stable = (Boolean) args[3 + offset];
            // Authorities that ProviderAuthorities does not treat as external go through
            // invokeOriginal instead of the inherited invoke.
            if (!ProviderAuthorities.isExternalAuthority(auth)) {
                Logger.debug(TAG, "getContentProvider and is host provider: %s", auth);
                return super.invokeOriginal(receiver, method, args);
            }
            // A provider counts as a plugin provider only if PackageManagerHelper resolves the
            // authority and the resolved package is a plugin package.
            ProviderInfo providerInfo = pluginManager.resolveProviderInfo(auth, 0);
            boolean isPlugin = providerInfo != null && pluginManager.isPluginPackage(providerInfo.packageName);
            if (!isPlugin) {
                // Non-plugin providers come from the system. The provider binder in the returned
                // holder is wrapped by ServiceHookHelper.hookProvider. When the holder carries
                // info but no binder, the provider is installed locally with the package's context
                // and then wrapped.
                Object res = super.invoke(receiver, method, args);
                if (res != null) {
                    IInterface iProvider = ContentProviderHolder.provider.get(res);
                    ProviderInfo info = ContentProviderHolder.info.get(res);
                    if (iProvider != null) {
                        iProvider = ServiceHookHelper.hookProvider(context, auth, iProvider);
                        ContentProviderHolder.provider.set(res, iProvider);
                        Logger.debug(TAG, "getContentProvider finish (not plugin, proxy): %s, %s, %s", auth, iProvider, info);
                    } else if (info != null) {
                        Logger.debug(TAG, "getContentProvider (not plugin, need install): %s, %s", auth, info);
                        Context pluginContext = IntentClassLoaders.getContext(info.packageName);
                        if (pluginContext != null) {
                            res = PluginProcessManager.getInstance().installProvider(pluginContext, info, res, true, true, stable);
                            iProvider = (IInterface) ReflectUtils.getField(res, "provider");
                            if (iProvider != null) {
                                iProvider = ServiceHookHelper.hookProvider(context, auth, iProvider);
                                ContentProviderHolder.provider.set(res, iProvider);
                                Logger.debug(TAG, "getContentProvider finish (not plugin, install, proxy): %s, %s, %s", auth, iProvider, info);
                            } else {
                                Logger.error(TAG, "getContentProvider (not plugin, need install but fail): %s, %s", auth, info);
                            }
                        } else {
                            Logger.error(TAG, "getContentProvider (not plugin, need install but no context): %s, %s", auth, info);
                        }
                    } else {
                        Logger.debug(TAG, "getContentProvider (not plugin, cannot proxy): %s", auth);
                    }
                } else {
                    Logger.debug(TAG, "getContentProvider and no holder: %s", auth);
                }
                return res;
            } else {
                // Plugin path: ProcessRegistry prepares a process record for the provider's
                // process. The authority argument is swapped for the stub authority of that
                // virtual process, so the system returns a stub holder whose provider fields are
                // then replaced.
                ProcessRecord process = ProcessRegistry.INSTANCE.initProcess(providerInfo.packageName, providerInfo.processName, userId);
                if (process == null) {
                    Logger.error(TAG, "getContentProvider init process [%s] failed", providerInfo.processName);
                    return null;
                }
                Logger.debug(TAG, "getContentProvider init process: %s", process);
                args[1 + offset] = StubProcessNames.getStubAuthority(context, process.virtualId, providerInfo.packageName);
                Object holder = super.invoke(receiver, method, args);
                if (holder == null) {
                    Logger.debug(TAG, "getContentProvider but no stub holder: %s, %s", auth, args[1 + offset]);
                    return null;
                }
                IInterface jContentProvider;
                // There are three sources for the real provider. For a different uid, the existing
                // one in this ActivityThread is used, or failing that a registry client is
                // installed locally. For the same uid in this plugin process, the local provider
                // is used. For the same uid in another process, a registry client is used.
                if (providerInfo.applicationInfo.uid != Process.myUid()) {
                    jContentProvider = (IInterface) ActivityThread.acquireExistingProvider.call(ActivityThreadHolder.getActivityThread(),
                            null, auth, ActivityThreadHolder.getDefault(), stable);
                    if (jContentProvider == null) {
                        // This lookup passes user 0, whereas the same-UID branch below passes the
                        // requested userId.
                        jContentProvider = ProcessRegistry.INSTANCE.acquireProviderClient(auth, 0);
                        if (jContentProvider == null) {
                            Logger.error(TAG, "getContentProvider (other UID but failed): %s, %s", auth, process);
                        } else {
                            Logger.debug(TAG, "getContentProvider (other UID, need install): %s, %s, %s", auth, jContentProvider, process);
                            ContentProviderHolder.provider.set(holder, jContentProvider);
                            ContentProviderHolder.info.set(holder, providerInfo);
                            Context pluginContext = IntentClassLoaders.getContext(providerInfo.packageName);
                            // installProvider receives the holder already filled with the registry
                            // client and provider info. The provider binder is read back from the
                            // resulting holder's "provider" field.
                            holder = PluginProcessManager.getInstance().installProvider(pluginContext, providerInfo, holder, true, true, stable);
                            jContentProvider = (IInterface) ReflectUtils.getField(holder, "provider");
                        }
                    } else {
                        Logger.debug(TAG, "getContentProvider (other UID, installed): %s, %s, %s", auth, jContentProvider, process);
                    }
                } else if (PluginProcessManager.getInstance().getProcessInfo().processName.equals(providerInfo.processName)) {
                    jContentProvider = IContentProvider.asInterface.call(PluginProcessManager.getInstance().getLocalProvider(auth));
                    Logger.debug(TAG, "getContentProvider (same process): %s, %s, %s", auth, jContentProvider, process);
                } else {
                    jContentProvider = ProcessRegistry.INSTANCE.acquireProviderClient(auth, userId);
                    Logger.debug(TAG, "getContentProvider (same UID): %s, %s, %s", auth, jContentProvider, process);
                }
                // The stub holder is returned only after its provider and info point at the plugin
                // provider; if no provider was found the whole result is null.
                if (jContentProvider != null) {
                    ContentProviderHolder.provider.set(holder, jContentProvider);
                    ContentProviderHolder.info.set(holder, providerInfo);
                    Logger.debug(TAG, "getContentProvider finish: %s, %s", auth, jContentProvider);
                } else {
                    holder = null;
                    Logger.debug(TAG, "getContentProvider but get provider failed: %s", auth);
                }
                return holder;
            }
        }
    }

    /**
     * No override; getProcessesInErrorState relies on the inherited package-argument replacement.
     */
    private static class GetProcessesInErrorStateHook extends ReplaceAllPackageArgsHook {
        private GetProcessesInErrorStateHook(Context hostContext) {
            super(hostContext);
        }
    }

    private static class GetServicesHook extends MethodHook {
        private GetServicesHook(Context hostContext) {
            super(hostContext);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // The system is never called. ProcessRegistry lists the services for the current user
            // and flags, and a null list from it is returned as null.
            int maxNum = (Integer) args[0];
            int flags = (Integer) args[1];
            ServiceInfoList services = ProcessRegistry.INSTANCE.getServices(ActivityThreadHolder.getDefault(), flags);
            if (services == null) {
                return null;
            }
            return services.toList();
        }
    }

    private static class GetTasksHook extends ReplaceAllPackageArgsHook{
        private GetTasksHook(Context hostContext) {
            super(hostContext);
        }

        @SuppressWarnings("unchecked")
        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // The task list from the system is patched in place. Tasks known to ProcessRegistry by
            // id show the recorded top and base activities; all others are left as reported.
            List<ActivityManager.RunningTaskInfo> tasks = (List<ActivityManager.RunningTaskInfo>) super.invoke(receiver, method, args);
            for (ActivityManager.RunningTaskInfo task : tasks) {
                TaskInfo info = ProcessRegistry.INSTANCE.getTaskInfo(task.id);
                if (info != null) {
                    task.topActivity = info.topActivity;
                    task.baseActivity = info.baseActivity;
                }
            }
            return tasks;
        }
    }

    /**
     * No override; addAppTask relies on the inherited package-argument replacement.
     */
    private static class AddAppTaskHook extends ReplaceAllPackageArgsHook {
        private AddAppTaskHook(Context hostContext) {
            super(hostContext);
        }
    }

    private static class GetAppTasksHook extends ReplaceAllPackageArgsHook {
        private GetAppTasksHook(Context hostContext) {
            super(hostContext);
        }
    }

    private static class GetCallingActivityHook extends MethodHook {
        private GetCallingActivityHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            IBinder token = (IBinder) args[0];
            // ProcessRegistry answers for tokens it tracks; a null answer falls back to the
            // system.
            Object res = ProcessRegistry.INSTANCE.getCallingActivity(token);
            if (res == null) {
                res = super.invoke(receiver, method, args);
            }
            return res;
        }
    }

    private static class GetCallingPackageHook extends ReplaceAllPackageArgsHook {
        private GetCallingPackageHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            IBinder token = (IBinder) args[0];
            // Always answered by ProcessRegistry for the token, with no fallback to the system.
            return ProcessRegistry.INSTANCE.getCallingPackage(token);
        }
    }

    private static class UnbroadcastIntentHook extends ReplaceAllPackageArgsHook {
        private UnbroadcastIntentHook(Context hostContext) {
            super(hostContext);
        }
    }

    private static class BroadcastIntentHook extends ReplaceAllPackageArgsHook {
        private BroadcastIntentHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // the Intent is args[1], or args[2] after a feature id (broadcastIntentWithFeature)
            int i = indexOfArg(Intent.class, args, 0);
            // Only an Intent at index 1 or 2 is processed; other layouts are forwarded unchanged.
            if (i == 1 || i == 2) {
                Intent intent = (Intent) args[i];
                String action = intent.getAction();
                // Actions that BroadcastRedirector reserves for the clone may be sent only from
                // the server process; anywhere else the broadcast is dropped and 0 returned.
                if (BroadcastRedirector.isCloneAction(action) && !ProcessHelper.isServerProcess()) {
                    Logger.info(TAG, "cannot send protected intent: " + action);
                    return 0;
                }
                // When ChangeTracker.intercept claims the intent, it is not broadcast and 0 is
                // returned.
                if (ChangeTracker.intercept(intent)) {
                    return 0;
                }
                // The intent may be replaced by BroadcastRedirector's version; null means it stays
                // as it was.
                Intent newIntent = BroadcastRedirector.redirectIntent(intent);
                if (newIntent != null) {
                    args[i] = newIntent;
                }
                // The argument six slots after the intent is cleared when it holds a String or
                // String[]. In the platform broadcastIntent signatures this is the required
                // receiver permission.
                if (args.length > i + 6 && (args[i + 6] instanceof String || args[i + 6] instanceof String[])) {
                    args[i + 6] = null;
                }
            }
            return super.invoke(receiver, method, args);
        }
    }

    private static class UnregisterReceiverHook extends ReplaceAllPackageArgsHook {
        private UnregisterReceiverHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // Delegate bookkeeping is skipped entirely in the server process.
            if (ProcessHelper.isServerProcess()) {
                return super.invoke(receiver, method, args);
            }
            // A ReceiverDelegate produced during registration is also dropped from
            // BroadcastRedirector's records before the system unregisters it.
            if (args[0] instanceof BroadcastRedirector.ReceiverDelegate) {
                BroadcastRedirector.removeIIntentReceiverDelegate((BroadcastRedirector.ReceiverDelegate) args[0]);
            }
            return super.invoke(receiver, method, args);
        }
    }

    private static class RegisterReceiverHook extends MethodHook {
        private RegisterReceiverHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // In the server process registration is forwarded unchanged. Other processes have the
            // filter, caller package, receiver, permission and user id rewritten first.
            if (ProcessHelper.isServerProcess()) {
                return super.invoke(receiver, method, args);
            }
            com.google.common.base.Optional<IntentFilter> filter = findIntentFilter(args);
            if (filter.isPresent()) {
                // The filter is rewritten in place by BroadcastRedirector, so the same object that
                // reaches the system carries the redirected actions.
                BroadcastRedirector.redirectIntentFilter(filter.get());
            }
            // The caller package slot is overwritten with the host package whenever it is
            // non-null.
            if (args != null && args.length > 1 && args[1] != null) {
                args[1] = context.getPackageName();
            }
            // registerReceiverWithFeature has a feature id and a receiver id after the caller package
            int offset = args != null && args.length > 8 ? 2 : 0;
            if (args != null && args.length > 2 + offset && args[2 + offset] != null ) {
                // The app's receiver is replaced with a delegate from BroadcastRedirector;
                // UnregisterReceiverHook later removes these delegates from its records.
                IIntentReceiver target = BroadcastRedirector.getIIntentReceiverDelegate((IIntentReceiver) args[2 + offset]);
                if (target != null) {
                    args[2 + offset] = target;
                }
            }
            // The slot after the filter is nulled; in the platform signatures this is the required
            // broadcast permission.
            if (args != null && args.length > 4 + offset) {
                args[4 + offset] = null;
            }
            if (args != null && args.length > 5 + offset) {
                // The user id slot is set to ActivityThreadHolder.getDefault().
                args[5 + offset] = ActivityThreadHolder.getDefault();
            }
            return super.invoke(receiver, method, args);
        }

        /**
         * Returns the first IntentFilter among the arguments, or Guava's Optional.absent() when
         * there is none.
         */
        private com.google.common.base.Optional<IntentFilter> findIntentFilter(Object[] args) {
            if (args != null && args.length > 0) {
                for (Object arg : args) {
                    if (arg != null && arg instanceof IntentFilter) {
                        return com.google.common.base.Optional.of((IntentFilter) arg);
                    }
                }
            }
            return com.google.common.base.Optional.absent();
        }
    }

    private static class FinishActivityHook extends MethodHook {
        private FinishActivityHook(Context hostContext) {
            super(hostContext);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // The system call runs first and its result is returned as is. Afterwards the closing
            // transition is taken from the finishing activity's own theme.
            Object res = super.invoke(receiver, method, args);
            IBinder token = (IBinder) args[0];
            ActivityHolder activityHolder = ProcessRegistry.INSTANCE.getActivityHolder(token);
            boolean disableAnimation = ProcessRegistry.INSTANCE.isAnimationDisabled(token);
            // Skipped when ProcessRegistry disables animation for the token, when no live activity
            // is held, or when the activity has no theme resource.
            if (!disableAnimation && activityHolder != null && activityHolder.activity != null
                    && activityHolder.activityInfo.getThemeResource() != 0) {
                try {
                    TypedValue attr = new TypedValue();
                    Resources.Theme t = activityHolder.activity.getResources().newTheme();
                    t.applyStyle(activityHolder.activityInfo.getThemeResource(), true);
                    boolean found = t.resolveAttribute(android.R.attr.windowAnimationStyle, attr, true);
                    if (found) {
                        // attr.data holds the window animation style resource. Its close-enter and
                        // close-exit animations are read and, when missing, become 0 through
                        // getResourceId's default. Any failure is only logged.
                        TypedArray a = t.obtainStyledAttributes(attr.data,
                                new int[] {android.R.attr.activityCloseEnterAnimation, android.R.attr.activityCloseExitAnimation});
                        activityHolder.activity.overridePendingTransition(a.getResourceId(0, 0), a.getResourceId(1, 0));
                        a.recycle();
                    }
                } catch (Throwable e) {
                    Logger.error(TAG, "finishActivity exception", e);
                }
            }
            return res;
        }
    }

    private static class StartActivityFromRecentsHook extends ReplaceAllPackageArgsHook {
        private StartActivityFromRecentsHook(Context hostContext) {
            super(hostContext);
        }
    }

    /**
     * Empty subclasses like this one get StartActivityHook's handling, which finds the Intent by
     * type and so tolerates their different parameter lists.
     */
    private static class StartNextMatchingActivityHook extends StartActivityHook {
        private StartNextMatchingActivityHook(Context hostContext) {
            super(hostContext);
        }
    }

    private static class StartVoiceActivityHook extends StartActivityHook {
        private StartVoiceActivityHook(Context hostContext) {
            super(hostContext);
        }
    }

    /**
     * No override; startActivityIntentSender relies on the inherited package-argument replacement.
     */
    private static class StartActivityIntentSenderHook extends ReplaceAllPackageArgsHook {
        private StartActivityIntentSenderHook(Context hostContext) {
            super(hostContext);
        }
    }

    private static class StartActivityWithConfigHook extends StartActivityHook {
        private StartActivityWithConfigHook(Context hostContext) {
            super(hostContext);
        }
    }

    private static class StartActivityAndWaitHook extends StartActivityHook {
        private StartActivityAndWaitHook(Context hostContext) {
            super(hostContext);
        }
    }

    private static class StartActivityAsCallerHook extends StartActivityHook {
        private StartActivityAsCallerHook(Context hostContext) {
            super(hostContext);
        }
    }

    private static class StartActivityAsUserHook extends StartActivityHook {
        private StartActivityAsUserHook(Context hostContext) {
            super(hostContext);
        }
    }

    private static class StartActivityHook extends MethodHook {
        private StartActivityHook(Context hostContext) {
            super(hostContext);
        }

        /**
         * Implicit intents with these actions (only ACTION_VIEW) skip ProcessRegistry and go
         * straight to the system.
         */
        private static Set<String> whiteListActions = new HashSet<>();
        static {
            whiteListActions.add(Intent.ACTION_VIEW);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            Logger.debug(TAG, "startActivity: %s", Arrays.toString(args));
            // The Intent is located by type. The resultTo binder is searched from index 2 onwards,
            // which skips the leading caller and package slots.
            int intentIndex = indexOfArg(Intent.class, args, 0);
            int resultToIndex = indexOfArg(IBinder.class, args, 2);
            Intent intent = (Intent) args[intentIndex];
            // The resolved type is the argument just after the intent and is folded into it with
            // setDataAndType.
            String resolvedType = (String) args[intentIndex + 1];
            intent.setDataAndType(intent.getData(), resolvedType);
            ComponentName className = intent.getComponent();
            // Explicit intents aimed at the host's own components go straight to the system.
            if (className != null && className.getPackageName().equals(context.getPackageName())) {
                Logger.debug(TAG, "start stub activity: " + className);
                return super.invoke(receiver, method, args);
            }
            IBinder resultTo = resultToIndex >= 0 ? (IBinder) args[resultToIndex] : null;
            Bundle options = findArg(Bundle.class, args);
            String resultWho = null;
            int requestCode = 0;
            if (resultTo != null) {
                // resultWho and the request code sit in the two slots right after resultTo;
                // without resultTo they stay null and 0.
                resultWho = (String) args[resultToIndex + 1];
                requestCode = (Integer) args[resultToIndex + 2];
            }
            // Chooser intents are sent to ChooserActivity with the options, resultWho, request
            // code and clip data moved into extras. The clip data is then removed from the intent
            // itself.
            if (ChooserActivity.isChooserIntent(intent)) {
                intent.setComponent(new ComponentName(context, ChooserActivity.class));
                intent.putExtra("android.intent.extra.clonemaster.options", options);
                intent.putExtra("android.intent.extra.clonemaster.who", resultWho);
                intent.putExtra("android.intent.extra.clonemaster.request_code", requestCode);
                intent.putExtra("android.intent.extra.clonemaster.clip_data", intent.getClipData());
                intent.setClipData(null);
                Logger.debug(TAG, "startActivity and is chooser: %s", intent);
                return super.invoke(receiver, method, args);
            }
            fixOutputUri(intent);
            // The first String argument before the intent is the calling package, and it is
            // replaced with the host package.
            int packageIndex = indexOfArg(String.class, args, 0); // before a feature id on SDK 30+
            if (packageIndex >= 0 && packageIndex < intentIndex) {
                args[packageIndex] = context.getPackageName();
            }
            if (className == null && whiteListActions.contains(intent.getAction())) {
                Logger.debug(TAG, "startActivity with white list action: %s", intent.getAction());
                return super.invoke(receiver, method, args);
            }
            // A result of -1 means ProcessRegistry does not handle the intent, so the system
            // starts it.
            int res = ProcessRegistry.INSTANCE.startActivity(intent, resultTo, options, resultWho, requestCode);
            if (res == -1) {
                Logger.debug(TAG, "startActivity (original): %s", intent);
                return super.invoke(receiver, method, args);
            } else if (res < 0 && resultTo != null && requestCode > 0) {
                Logger.error(TAG, "startActivity (plugin, fail): %d, %s, %d", res, resultTo, requestCode);
                ProcessRegistry.INSTANCE.setActivityResult(resultTo, resultWho, requestCode);
            }
            // The opening transition is taken from the target activity's theme and applied to the
            // calling activity. Any exception is swallowed, including a null activityInfo when
            // PackageManagerHelper resolves nothing.
            if (resultTo != null) {
                ActivityHolder activityHolder = ProcessRegistry.INSTANCE.getActivityHolder(resultTo);
                if (activityHolder != null && activityHolder.activity != null) {
                    ActivityInfo activityInfo = PackageManagerHelper.getInstance().resolveActivityInfo(intent, 0);
                    try {
                        TypedValue attr = new TypedValue();
                        Resources.Theme t = activityHolder.activity.getResources().newTheme();
                        t.applyStyle(activityInfo.getThemeResource(), true);
                        boolean found = t.resolveAttribute(android.R.attr.windowAnimationStyle, attr, true);
                        if (found) {
                            TypedArray a = t.obtainStyledAttributes(attr.data,
                                    new int[]{android.R.attr.activityOpenEnterAnimation, android.R.attr.activityOpenExitAnimation});
                            activityHolder.activity.overridePendingTransition(a.getResourceId(0, 0), a.getResourceId(1, 0));
                            a.recycle();
                        }
                    } catch (Throwable ignored) {
                    }
                }
            }
            return res;
        }

        /**
         * content URIs are wrapped by ContentProviderProxy.wrapUri using their authority, and file
         * URIs are kept as they are. Any other scheme, such as http, yields null, as does a null
         * input.
         */
        private Uri fixUri(Uri sourceUrl) {
            Uri newUrl = null;
            if (sourceUrl == null) {
                newUrl = null;
            } else if ("content".equals(sourceUrl.getScheme())) {
                newUrl = ContentProviderProxy.wrapUri(sourceUrl.getAuthority(), sourceUrl);
            } else if ("file".equals(sourceUrl.getScheme())) {
                newUrl = sourceUrl;
            }

            return newUrl;
        }

        /**
         * Applies only to ACTION_IMAGE_CAPTURE. The EXTRA_OUTPUT URI and every clip data item URI
         * are passed through the conversion above, so an unsupported scheme turns into a null
         * output.
         */
        private void fixOutputUri(Intent intent) {
            if (!(intent == null
                    || intent.getAction() == null
                    || !intent.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE))) {
                Uri oldUrl = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
                Uri newUrl = fixUri(oldUrl);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, newUrl);

                Logger.debug(TAG, "fixOutputUri newUrl %s(%s)", newUrl, newUrl != null ? newUrl.getScheme() : null);

                ClipData clipData = intent.getClipData();
                ClipData newClipData = null;
                if (null != clipData) {
                    for (int index = 0; index < clipData.getItemCount(); index++) {
                        ClipData.Item item = clipData.getItemAt(index);
                        Uri uri = fixUri(item.getUri());
                        // Each new item keeps the original text, HTML text and intent, and only
                        // the URI changes; the new ClipData reuses the original description.
                        ClipData.Item itemNew = new ClipData.Item(item.getText(), item.getHtmlText(), item.getIntent(), uri);
                        if (null == newClipData) {
                            newClipData = new ClipData(clipData.getDescription(), itemNew);
                        } else {
                            newClipData.addItem(itemNew);
                        }
                    }

                    if (null != newClipData) {
                        intent.setClipData(newClipData);
                    }
                }
            }
        }
    }

    private static class HandleApplicationWtfHook extends MethodHook {
        private HandleApplicationWtfHook(Context hostContext) {
            super(hostContext);
        }
        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // Positions are token, package name, system flag and crash info. The crash info fields
            // are formatted only for logging, and the call is then passed on with its arguments
            // unchanged.
            IBinder token = (IBinder) args[0];
            String packageName = (String) args[1];
            boolean system = (Boolean) args[2];
            ApplicationErrorReport.CrashInfo crashInfo = (ApplicationErrorReport.CrashInfo) args[3];
            StringBuilder err = new StringBuilder();
            err.append("\nexceptionClassName: ").append(crashInfo.exceptionClassName)
                    .append("\nexceptionMessage: ").append(crashInfo.exceptionMessage)
                    .append("\nthrowFileName: ").append(crashInfo.throwFileName)
                    .append("\nthrowClassName: ").append(crashInfo.throwClassName)
                    .append("\nthrowMethodName: ").append(crashInfo.throwMethodName)
                    .append("\nthrowLineNumber: ").append(crashInfo.throwLineNumber)
                    .append("\nstackTrace: ").append(crashInfo.stackTrace);
            Logger.debug(TAG, "application WTF: %s, %s, %b, %s", token, packageName, system, err);
            return super.invoke(receiver, method, args);
        }
    }
}
