/*
 * Intercepts IPackageManager calls so that each cloned (plugin) package looks installed and most
 * other apps look absent. registerHooks maps method names to inner MethodHook handlers, and invoke
 * narrows Long arguments before handing the call to BaseHook.invoke. Most lookups ask the
 * PackageManagerHelper singleton first and return its answer when it has one. Otherwise they call
 * the inherited MethodHook.invoke and keep a result only if isAppVisible accepts its
 * ApplicationInfo. Other handlers swap a plugin package name for the host's before passing the
 * call on, or answer entirely from PackageManagerHelper or ProcessRegistry without passing it on.
 */
package com.qihoo.safe.clonemaster.core.hook.activitymanager;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Build;
import android.os.IInterface;
import android.text.TextUtils;

import com.google.common.base.Preconditions;
import com.qihoo.safe.clonemaster.core.gms.GmsChecker;
import com.qihoo.safe.clonemaster.core.hook.BaseHook;
import com.qihoo.safe.clonemaster.core.hook.MethodHook;
import com.qihoo.safe.clonemaster.core.hook.arguments.FixedReturnHook;
import com.qihoo.safe.clonemaster.core.hook.arguments.ReplaceFirstPackageArgHook;
import com.qihoo.safe.clonemaster.core.install.PackageManagerHelper;
import com.qihoo.safe.clonemaster.core.activity.ProcessRegistry;
import com.qihoo.safe.clonemaster.core.broadcast.InfoFormatter;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.broadcast.PackageUtils;
import com.qihoo.safe.clonemaster.core.broadcast.PermissionBlacklist;
import com.qihoo.safe.clonemaster.core.util.compat.ArgValidator;
import com.qihoo.safe.clonemaster.core.util.compat.ParceledListUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ref.android.content.pm.ParceledListSliceRef;

/**
 * Hooks corresponding to IPackageManager methods.
 */
public class PackageManagerHook extends BaseHook {
    /**
     * Tag used by the Logger.debug calls in the permission, uid and enabled-setting handlers; the
     * private log helper ignores it.
     */
    private static final String TAG = PackageManagerHook.class.getSimpleName();

    /**
     * The context is kept by BaseHook, and every handler takes context.getPackageName() as the
     * host package that plugin names are replaced with or checked against.
     */
    public PackageManagerHook(Context context) {
        super(context);
    }

    /**
     * Keys are IPackageManager method names, so a misspelled key leaves that method unhandled by
     * any handler here. A later put with an existing key replaces the earlier handler.
     */
    @Override
    protected void registerHooks() {
        hooks.put("getPackageInfo", new GetPackageInfoHook(context));
        hooks.put("getPackageUid", new GetPackageUidHook(context));
        hooks.put("getPackageGids", new GetPackageGidsHook(context));
        hooks.put("currentToCanonicalPackageNames", new CurrentNamesHook(context));
        hooks.put("canonicalToCurrentPackageNames", new CanonicalNamesHook(context));
        hooks.put("getPermissionInfo", new GetPermissionInfoHook(context));
        hooks.put("queryPermissionsByGroup", new QueryPermissionsByGroupHook(context));
        hooks.put("getPermissionGroupInfo", new GetPermissionGroupInfoHook(context));
        hooks.put("getAllPermissionGroups", new GetAllPermissionGroupsHook(context));
        hooks.put("getApplicationInfo", new GetApplicationInfoHook(context));
        hooks.put("getActivityInfo", new GetActivityInfoHook(context));
        hooks.put("getReceiverInfo", new GetReceiverInfoHook(context));
        hooks.put("getServiceInfo", new GetServiceInfoHook(context));
        hooks.put("getProviderInfo", new GetProviderInfoHook(context));
        hooks.put("checkPermission", new CheckPermissionHook(context));
        hooks.put("checkUidPermission", new CheckUidPermissionHook(context));
        // FixedReturnHook is built with a constant value for each method here, so these methods
        // get a constant from FixedReturnHook rather than the handlers defined below.
        hooks.put("addPermission", new FixedReturnHook(context, true));
        hooks.put("removePermission", new RemovePermissionHook(context));
        hooks.put("grantPermission", new GrantPermissionHook(context));
        hooks.put("revokePermission", new RevokePermissionHook(context));
        hooks.put("checkSignatures", new CheckSignaturesHook(context));
        hooks.put("checkUidSignatures", new CheckUidSignaturesHook(context));
        hooks.put("getPackagesForUid", new GetPackagesForUidHook(context));
        hooks.put("getNameForUid", new GetNameForUidHook(context));
        hooks.put("getUidForSharedUser", new GetUidForSharedUserHook(context));
        hooks.put("getFlagsForUid", new GetFlagsForUidHook(context));
        hooks.put("resolveIntent", new ResolveIntentHook(context));
        hooks.put("queryIntentActivities", new QueryIntentActivitiesHook(context));
        hooks.put("queryIntentActivityOptions", new QueryIntentActivityOptionsHook(context));
        hooks.put("queryIntentReceivers", new QueryIntentReceiversHook(context));
        hooks.put("resolveService", new ResolveServiceHook(context));
        hooks.put("queryIntentServices", new QueryIntentServicesHook(context));
        hooks.put("queryIntentContentProviders", new QueryIntentContentProvidersHook(context));
        hooks.put("getInstalledPackages", new GetInstalledPackagesHook(context));
        hooks.put("getPackagesHoldingPermissions", new GetPackagesHoldingPermissionsHook(context));
        hooks.put("getInstalledApplications", new GetInstalledApplicationsHook(context));
        hooks.put("getPersistentApplications", new GetPersistentApplicationsHook(context));
        hooks.put("resolveContentProvider", new ResolveContentProviderHook(context));
        hooks.put("querySyncProviders", new QuerySyncProvidersHook(context));
        hooks.put("queryContentProviders", new QueryContentProvidersHook(context));
        hooks.put("getInstrumentationInfo", new GetInstrumentationInfoHook(context));
        hooks.put("queryInstrumentation", new QueryInstrumentationHook(context));
        hooks.put("getInstallerPackageName", new GetInstallerPackageNameHook(context));
        hooks.put("addPackageToPreferred", new AddPackagePreferredHook(context));
        hooks.put("removePackageFromPreferred", new RemovePackagePreferredHook(context));
        hooks.put("getPreferredPackages", new GetPreferredPackagesHook(context));
        hooks.put("resetPreferredActivities", new ResetPreferredActivitiesHook(context));
        hooks.put("getLastChosenActivity", new GetLastChosenActivityHook(context));
        hooks.put("setLastChosenActivity", new SetLastChosenActivityHook(context));
        hooks.put("addPreferredActivity", new AddPreferredActivityHook(context));
        hooks.put("replacePreferredActivity", new ReplacePreferredActivityHook(context));
        hooks.put("clearPackagePreferredActivities", new ClearPackagePreferredHook(context));
        hooks.put("getPreferredActivities", new GetPreferredActivitiesHook(context));
        hooks.put("getHomeActivities", new GetHomeActivitiesHook(context));
        hooks.put("setComponentEnabledSetting", new SetComponentEnabledSettingHook(context));
        hooks.put("getComponentEnabledSetting", new GetComponentEnabledSettingHook(context));
        hooks.put("setApplicationEnabledSetting", new SetAppEnabledSettingHook(context));
        hooks.put("getApplicationEnabledSetting", new GetApplicationEnabledSettingHook(context));
        hooks.put("setPackageStoppedState", new SetPackageStoppedHook(context));
        hooks.put("deleteApplicationCacheFiles", new DeleteCacheFilesHook(context));
        hooks.put("clearApplicationUserData", new ClearUserDataHook(context));
        hooks.put("getPackageSizeInfo", new PackageSizeInfoHook(context));
        hooks.put("performDexOpt", new PerformDexOptHook(context));
        hooks.put("movePackage", new MovePackageHook(context));
        hooks.put("addOnPermissionsChangeListener", new FixedReturnHook(context, 0));
        hooks.put("removeOnPermissionsChangeListener", new FixedReturnHook(context, 0));
        // Several methods share ReplaceFirstPackageArgHook, whose code is not in this class; each
        // put creates its own instance.
        hooks.put("revokeRuntimePermission", new ReplaceFirstPackageArgHook(context));
        hooks.put("setApplicationBlockedSettingAsUser", new ReplaceFirstPackageArgHook(context));
        hooks.put("getApplicationBlockedSettingAsUser", new ReplaceFirstPackageArgHook(context));
        hooks.put("isPackageAvailable", new IsPackageAvailableHook(context));
        hooks.put("isPackageFrozen", new FixedReturnHook(context, false));
        hooks.put("clearPackagePersistentPreferredActivities", new ReplaceFirstPackageArgHook(context));
        hooks.put("deletePackage", new DeletePackageHook(context));
        hooks.put("getPackageInstaller", new PackageInstallerHook(context));
        hooks.put("addPermissionAsync", new FixedReturnHook(context, true));
        hooks.put("freeStorageAndNotify", new FixedReturnHook(context, null));
        hooks.put("performDexOptIfNeeded", new FixedReturnHook(context, false));
        hooks.put("performDexOpt", new FixedReturnHook(context, false));
    }

    /** From API 33 the flags are long: the hooks read them as int when they fit. */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Each Long argument is narrowed in place when it round-trips through int, not only flag
        // arguments. For example, 128L becomes Integer 128, but 4294967296L has intValue 0, fails
        // the equality and stays a Long. A Long that stays unnarrowed then fails the instanceof
        // Integer checks below, or throws ClassCastException in handlers that cast directly.
        for (int i = 0; args != null && i < args.length; i++) {
            if (args[i] instanceof Long && (Long) args[i] == ((Long) args[i]).intValue()) {
                args[i] = ((Long) args[i]).intValue();
            }
        }
        // Narrowing must run before dispatch, because the handlers cast flag arguments with
        // (Integer) and would throw on a Long.
        return super.invoke(proxy, method, args);
    }

    // Only enabled apps that are the host itself, system apps or updated system apps are visible.
    private boolean isAppVisible(ApplicationInfo info) {
        // A package counts only if it is enabled and is the host, a system app or an updated
        // system app. For example, an enabled third-party app with flags 0 and another package
        // name gives false, and a disabled system app also gives false. A null info also gives
        // false, so callers can pass an unchecked applicationInfo.
        return info != null && info.enabled
                && (context.getPackageName().equals(info.packageName)
                || (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                || (info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
    }

    // Logging of hook decisions is disabled.
    private void log(String format, Object... args) {}

    /**
     * Plugin packages are answered by PackageManagerHelper, and system answers are filtered
     * through isAppVisible.
     */
    private class GetPackageInfoHook extends MethodHook {
        private GetPackageInfoHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // checkArgument throws IllegalArgumentException when args is null, so a null array
            // stops here instead of reaching the system.
            Preconditions.checkArgument(args != null, "getPackageInfo: args is null");
            if (args != null && args.length > 1) {
                String name = (String) args[0];
                // The cast relies on the Long narrowing in the outer invoke on newer platforms.
                int flags = (Integer) args[1];

                // A null package name is passed through without the visibility filter.
                if (name == null) {
                    return super.invoke(receiver, method, args);
                } else {
                    // First search the plugin.
                    PackageInfo packageInfo = PackageManagerHelper.getInstance().getPackageInfo(name, flags);
                    if (packageInfo != null) {
                        // InfoFormatter.format still runs even though log does nothing with its
                        // arguments.
                        log("getPackageInfo (plugin): %s", InfoFormatter.format(packageInfo));
                        return packageInfo;
                    }
                    // Next search the system, but only allow system applications.
                    packageInfo = (PackageInfo) super.invoke(receiver, method, args);
                    // For example, a third-party app the plugin table does not know comes back
                    // from the system but fails isAppVisible, so the caller gets null as if it
                    // were not installed.
                    if (packageInfo != null && isAppVisible(packageInfo.applicationInfo)) {
                        log("getPackageInfo (system): %s", packageInfo);
                        return packageInfo;
                    }
                    return null;
                }
            }
            // Calls with fewer than two arguments bypass both the plugin lookup and the filter.
            return super.invoke(receiver, method, args);
        }
    }

    /**
     * Returns the plugin uid that PackageManagerHelper assigned for plugin packages; any other
     * name goes to the system unchanged. The handler expects a non-null args array with a String
     * first argument.
     */
    private class GetPackageUidHook extends MethodHook {
        private GetPackageUidHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            String packageName = (String) args[0];
            if (PackageManagerHelper.getInstance().isPluginPackage(packageName)) {
                return PackageManagerHelper.getInstance().getPackageUid(packageName);
            }
            return super.invoke(receiver, method, args);
        }
    }

    /**
     * Plugin names are swapped for the host package, so the system reports the host's gids for a
     * plugin.
     */
    private class GetPackageGidsHook extends MethodHook {
        private GetPackageGidsHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            if (args != null && args.length > 0) {
                String packageName = null;
                // A missing or non-String first argument leaves args untouched and the call passes
                // through as is.
                if (args[0] != null && (args[0] instanceof String)) {
                    packageName = (String) args[0];
                }

                if (packageName != null && PackageManagerHelper.getInstance().isPluginPackage(packageName)) {
                    // The array is changed in place, so MethodHook.invoke receives the host name
                    // instead of the plugin name.
                    args[0] = context.getPackageName();
                }
            }
            return super.invoke(receiver, method, args);
        }
    }

    /**
     * This class adds no override, so calls are handled by MethodHook.invoke as inherited.
     */
    private class CurrentNamesHook extends MethodHook {
        private CurrentNamesHook(Context context) {
            super(context);
        }
    }

    /**
     * Adds no override, so canonicalToCurrentPackageNames is handled by MethodHook.invoke as
     * inherited.
     */
    private class CanonicalNamesHook extends MethodHook {
        private CanonicalNamesHook(Context context) {
            super(context);
        }
    }

    /**
     * Plugin-defined permissions win. For unknown names, or when the argument types do not match,
     * the system answer is returned unfiltered.
     */
    private class GetPermissionInfoHook extends MethodHook {
        private GetPermissionInfoHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            if (args != null && args.length > 1 && (args[0] instanceof String)
                    && (args[1] instanceof Integer)) {
                String name = (String) args[0];
                int flags = (Integer) args[1];
                // First search the plugin.

                PermissionInfo pi = PackageManagerHelper.getInstance().getPermissionInfo(name, flags);
                if (pi != null) {
                    return pi;
                }
            }
            return super.invoke(receiver, method, args);
        }
    }

    /**
     * Unlike most handlers, the system is asked first. Plugin permissions are then appended to
     * that same list object.
     */
    private class QueryPermissionsByGroupHook extends MethodHook {
        private QueryPermissionsByGroupHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // First search the system.
            Object result = super.invoke(receiver, method, args);

            // The result must be a List for the append to work; any other result, including null,
            // is returned as the system gave it.
            if (args != null && (result instanceof List) && args.length > 1 &&
                    (args[0] instanceof String) && (args[1] instanceof Integer)) {
                String group = (String) args[0];
                int flags = (Integer) args[1];

                List<PermissionInfo> list = PackageManagerHelper.getInstance().queryPermissionsByGroup(group, flags);
                // Entries are appended after the system ones and are not de-duplicated, so a
                // permission known to both sources appears twice.
                if (list != null && list.size() > 0) {
                    ((List) result).addAll(list);
                }
            }

            return result;
        }
    }

    /**
     * Same order as GetPermissionInfoHook: a plugin-defined group is returned when found,
     * otherwise the system answer is returned unfiltered.
     */
    private class GetPermissionGroupInfoHook extends MethodHook {
        private GetPermissionGroupInfoHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            if (args != null && args.length > 1 && (args[0] instanceof String)
                    && (args[1] instanceof Integer)) {
                String name = (String) args[0];
                int flags = (Integer) args[1];
                PermissionGroupInfo pgi = PackageManagerHelper.getInstance().getPermissionGroupInfo(name, flags);
                if (pgi != null) {
                    return pgi;
                }
            }
            return super.invoke(receiver, method, args);
        }
    }

    /**
     * Takes the system list first and appends every plugin group to it in place; flags come from
     * args[0].
     */
    private class GetAllPermissionGroupsHook extends MethodHook {
        private GetAllPermissionGroupsHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // First search the system.
            Object result = super.invoke(receiver, method, args);

            // If the result is not a List, for example a ParceledListSlice wrapper, no plugin
            // groups are added.
            if (args != null && (result instanceof List) && args.length > 0 &&
                    (args[0] instanceof Integer)) {
                int flags = (Integer) args[0];
                // Second, search the plugin.
                List<PermissionGroupInfo> pgiList = PackageManagerHelper.getInstance().getAllPermissionGroups(flags);
                if (pgiList != null && pgiList.size() > 0) {
                    ((List) result).addAll(pgiList);
                }
            }
            return result;
        }
    }

    /**
     * Same plugin-first, filtered-system pattern as GetPackageInfoHook, but for ApplicationInfo. A
     * type mismatch in the first two arguments passes the call through unfiltered.
     */
    private class GetApplicationInfoHook extends MethodHook {
        private GetApplicationInfoHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            if (args != null && args.length >= 2 && (args[0] instanceof String)
                    && (args[1] instanceof Integer)) {
                String packageName = (String) args[0];
                int flags = (Integer) args[1];

                // First search the plugin.
                ApplicationInfo ai = PackageManagerHelper.getInstance().getApplicationInfo(packageName, flags);
                if (ai != null) {
                    log("getApplicationInfo (plugin): %s", InfoFormatter.format(ai));
                    return ai;
                }

                // Next search the system, but only allow system applications.
                ai = (ApplicationInfo) super.invoke(receiver, method, args);
                // isAppVisible handles a null ai, so no separate null check is needed before
                // filtering.
                if (isAppVisible(ai)) {
                    log("getApplicationInfo (system): %s", InfoFormatter.format(ai));
                    return ai;
                }
                return null;
            }
            return super.invoke(receiver, method, args);
        }
    }

    /**
     * The four component lookups below (activity, receiver, service, provider) share one shape.
     * PackageManagerHelper is asked by ComponentName, and a system result is kept only if its
     * owning application passes isAppVisible.
     */
    private class GetActivityInfoHook extends MethodHook {
        private GetActivityInfoHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            if (args != null && args.length >= 2 && (args[0] instanceof ComponentName)
                    && (args[1] instanceof Integer)) {
                ComponentName component = (ComponentName) args[0];
                int flags = (Integer) args[1];

                // First search the plugin.
                ActivityInfo ai = PackageManagerHelper.getInstance().getActivityInfo(component, flags);
                if (ai != null) {
                    return ai;
                }

                // Next search the system, but only allow system applications.
                ai = (ActivityInfo) super.invoke(receiver, method, args);
                // A system activity whose applicationInfo is null fails isAppVisible and is
                // reported as not found.
                if (ai != null && isAppVisible(ai.applicationInfo)) {
                    return ai;
                }
                return null;
            }
            return super.invoke(receiver, method, args);
        }
    }

    /**
     * Receivers come back as ActivityInfo, so the plugin lookup and the cast both use
     * ActivityInfo.
     */
    private class GetReceiverInfoHook extends MethodHook {
        private GetReceiverInfoHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            if (args != null && args.length >= 2 && (args[0] instanceof ComponentName)
                    && (args[1] instanceof Integer)) {
                ComponentName component = (ComponentName) args[0];
                int flags = (Integer) args[1];

                // First search the plugin.
                ActivityInfo ai = PackageManagerHelper.getInstance().getReceiverInfo(component, flags);
                if (ai != null) {
                    return ai;
                }

                // Next search the system, but only allow system applications.
                ai = (ActivityInfo) super.invoke(receiver, method, args);
                if (ai != null && isAppVisible(ai.applicationInfo)) {
                    return ai;
                }
                return null;
            }
            return super.invoke(receiver, method, args);
        }
    }

    /**
     * Filters through serviceInfo.applicationInfo. The result is null when the owner is hidden,
     * even though the system resolved it.
     */
    private class GetServiceInfoHook extends MethodHook {
        private GetServiceInfoHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            if (args != null && args.length >= 2 && (args[0] instanceof ComponentName)
                    && (args[1] instanceof Integer)) {
                ComponentName component = (ComponentName) args[0];
                int flags = (Integer) args[1];

                // First search the plugin.
                ServiceInfo si = PackageManagerHelper.getInstance().getServiceInfo(component, flags);
                if (si != null) {
                    return si;
                }

                // Next search the system, but only allow system applications.
                si = (ServiceInfo) super.invoke(receiver, method, args);
                if (si != null && isAppVisible(si.applicationInfo)) {
                    return si;
                }
                return null;
            }
            return super.invoke(receiver, method, args);
        }
    }

    /**
     * The provider variant asks PackageManagerHelper.getProviderInfo first and filters the system
     * answer by its owning application.
     */
    private class GetProviderInfoHook extends MethodHook {
        private GetProviderInfoHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            if (args != null && args.length >= 2 && (args[0] instanceof ComponentName)
                    && (args[1] instanceof Integer)) {
                ComponentName component = (ComponentName) args[0];
                int flags = (Integer) args[1];

                // First search the plugin.
                ProviderInfo pi = PackageManagerHelper.getInstance().getProviderInfo(component, flags);
                if (pi != null) {
                    return pi;
                }

                // Next search the system, but only allow system applications.
                pi = (ProviderInfo) super.invoke(receiver, method, args);
                if (pi != null && isAppVisible(pi.applicationInfo)) {
                    return pi;
                }
                return null;
            }
            return super.invoke(receiver, method, args);
        }
    }

    /**
     * Decides permission checks in a fixed order: the blacklist first, then host or GmsChecker
     * grants, then rewriting a plugin caller to the host. The remaining cases go to the system.
     */
    private class CheckPermissionHook extends MethodHook {
        private CheckPermissionHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            String callerApp;
            String permName;
            int ret;

            Logger.debug(TAG, "checkPermission: %s", Arrays.toString(args));

            if (args != null) {
                // The cast assumes args[0] is a String; args[1] is checked with instanceof before
                // use.
                permName = (String) args[0];
                // The blacklist is checked before the host test, so a blacklisted permission is
                // denied even when the host itself asks.
                if (PermissionBlacklist.isBlacklisted(permName)) {
                    Logger.debug(TAG, "checkPermission: PERMISSION_DENIED (black list), %s", permName);
                    return PackageManager.PERMISSION_DENIED;
                }

                // A missing or non-String package argument skips all grants and rewrites and goes
                // straight to the system check.
                if (args.length > 1 && (args[1] instanceof String)) {
                    callerApp = (String) args[1];

                    // Always allow the host app to access permissions
                    if (callerApp.equals(context.getPackageName())) {
                        Logger.debug(TAG, "checkPermission: PERMISSION_GRANTED (SVR), %s", permName);
                        return PackageManager.PERMISSION_GRANTED;
                    } else if (GmsChecker.isGoogle(permName) && GmsChecker.isGoogle(callerApp)) {
                        Logger.debug(TAG, "checkPermission: PERMISSION_GRANTED (GOOGLE), %s, %s", permName, callerApp);
                        return PackageManager.PERMISSION_GRANTED;
                    } else if (GmsChecker.isGoogle(callerApp) && GmsChecker.isGmsSpecialPermission(permName)) {
                        Logger.debug(TAG, "checkPermission: PERMISSION_GRANTED (GMS special), %s, %s", permName, callerApp);
                        return PackageManager.PERMISSION_GRANTED;
                    }

                    // The rewrite makes the system answer with the host's granted permissions. For
                    // example, a plugin asking for a permission the host holds gets
                    // PERMISSION_GRANTED.
                    if (PackageManagerHelper.getInstance().isPluginPackage(callerApp)) {
                        // A plugin caller is checked as the host app.
                        args[1] = context.getPackageName();
                    }
                }
            }

            // Unboxing assumes the system returns an Integer; the logged args show the rewritten
            // caller, not the original one.
            ret = (Integer) super.invoke(receiver, method, args);
            Logger.debug(TAG, "checkPermission: %s, %s", ret == PackageManager.PERMISSION_GRANTED ?
                    "PERMISSION_GRANTED" : "PERMISSION_DENIED", Arrays.toString(args));
            return ret;
        }
    }

    /**
     * getNameForUid returning null is how a uid is judged to belong to no plugin. Either branch
     * only produces a log line.
     */
    private class CheckUidPermissionHook extends MethodHook {
        private CheckUidPermissionHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // The handler expects a non-null args array with a String permission at index 0 and an
            // Integer uid at index 1.
            String permName = (String) args[0];
            int uid = (Integer) args[1];

            String pluginName = PackageManagerHelper.getInstance().getNameForUid(uid);
            if (pluginName == null) {
                // Not a plugin application just pass through.
                int ret = (Integer) super.invoke(receiver, method, args);
                Logger.debug(TAG, "checkUidPermission (not plugin) [%b]: %s", ret == PackageManager.PERMISSION_GRANTED, Arrays.toString(args));
            } else {
                // The plugin's own result is only logged; the system answer is returned.
                int check = PackageManagerHelper.getInstance().checkUidPermission(permName, uid);
                Logger.debug(TAG, "checkUidPermission (plugin) [%b]: %s", (check == PackageManager.PERMISSION_GRANTED), Arrays.toString(args));
            }

            // The value handed back to the caller always comes from this call, whichever branch
            // ran above.
            return super.invoke(receiver, method, args);
        }
    }

    /**
     * Adds no override, so removePermission reaches MethodHook.invoke as inherited.
     */
    private class RemovePermissionHook extends MethodHook {
        private RemovePermissionHook(Context context) {
            super(context);
        }
    }

    /**
     * Granting for a plugin package is applied to the host package instead. Non-String or missing
     * arguments pass through untouched.
     */
    private class GrantPermissionHook extends MethodHook {
        private GrantPermissionHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            if (args == null || args.length <= 0 || !(args[0] instanceof String)) {
                return super.invoke(receiver, method, args);
            }

            String packageName = (String) args[0];
            if (PackageManagerHelper.getInstance().isPluginPackage(packageName)) {
                args[0] = context.getPackageName();
            }
            return super.invoke(receiver, method, args);
        }
    }

    /**
     * Mirrors GrantPermissionHook: a plugin package name is replaced by the host name before the
     * system call.
     */
    private class RevokePermissionHook extends MethodHook {
        private RevokePermissionHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            if (args == null || args.length <= 0 || !(args[0] instanceof String)) {
                return super.invoke(receiver, method, args);
            }

            String packageName = (String) args[0];
            if (PackageManagerHelper.getInstance().isPluginPackage(packageName)) {
                args[0] = context.getPackageName();
            }
            return super.invoke(receiver, method, args);
        }
    }

    /**
     * Only a pair of two plugin packages is compared by PackageManagerHelper. A pair with one
     * plugin and one other package, or an empty name, goes to the system.
     */
    private class CheckSignaturesHook extends MethodHook {
        private CheckSignaturesHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            String pkg1 = null;
            String pkg2 = null;
            if (args != null) {
                // Both indexes are read whenever args is non-null, so the call is expected to
                // carry at least two arguments.
                if (args[0] != null && (args[0] instanceof String)) {
                    pkg1 = (String) args[0];
                }
                if (args[1] != null && (args[1] instanceof String)) {
                    pkg2 = (String) args[1];
                }
            }

            // TextUtils.isEmpty treats null and "" alike, so a missing name sends the call to the
            // system.
            if (!TextUtils.isEmpty(pkg1) && !TextUtils.isEmpty(pkg2)) {
                PackageManagerHelper pm = PackageManagerHelper.getInstance();
                if (pm.isPluginPackage(pkg1) && pm.isPluginPackage(pkg2)) {
                    return pm.checkSignatures(pkg1, pkg2);
                }
            }

            return super.invoke(receiver, method, args);
        }
    }

    /**
     * Classifies each uid by whether PackageManagerHelper maps it to a plugin name. The system
     * handles two non-plugin uids and the helper handles two plugin uids. A mixed pair is reported
     * as SIGNATURE_NO_MATCH without asking anyone.
     */
    private class CheckUidSignaturesHook extends MethodHook {
        private CheckUidSignaturesHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            int uid1 = (Integer) args[0];
            int uid2 = (Integer) args[1];

            String pkg1 = PackageManagerHelper.getInstance().getNameForUid(uid1);
            String pkg2 = PackageManagerHelper.getInstance().getNameForUid(uid2);

            if (pkg1 == null && pkg2 == null) {
                return super.invoke(receiver, method, args);
            } else if (pkg1 != null && pkg2 != null) {
                return PackageManagerHelper.getInstance().checkUidSignatures(uid1, uid2);
            } else {
                // For example, a plugin uid compared with a system app uid lands here and never
                // matches, whatever the real certificates are.
                return PackageManager.SIGNATURE_NO_MATCH;
            }
        }
    }

    /**
     * Built entirely from plugin data and ProcessRegistry; the system is never asked. First it
     * collects plugin packages whose uid equals the requested uid. If none match, it falls back to
     * plugin packages owned by the binder caller's uid or this process's registry uid, plus the
     * host package.
     */
    private class GetPackagesForUidHook extends MethodHook {
        private GetPackagesForUidHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            int uid = (Integer) args[0];
            // Binder.getCallingUid returns the caller's uid during an incoming binder call and
            // this process's own uid otherwise.
            int clientUid = Binder.getCallingUid();
            int myProcUid = ProcessRegistry.INSTANCE.getVUidByPid(android.os.Process.myPid());
            // registryId feeds only the debug log line below.
            int registryId = ProcessRegistry.INSTANCE.getRegistryId();
            Set<String> packageNames = new HashSet<>();
            // Flags 0 are enough here, since only packageName and applicationInfo.uid are read.
            List<PackageInfo> packages = PackageManagerHelper.getInstance().getInstalledPackages(0);
            for (PackageInfo info : packages) {
                if (uid == info.applicationInfo.uid) {
                    packageNames.add(info.packageName);
                }
            }

            // For example, a uid that owns no plugin package still gets a non-empty answer,
            // because the host package is always added in this branch.
            if (packageNames.size() == 0) {
                for (PackageInfo info : packages) {
                    if (clientUid == info.applicationInfo.uid
                            || myProcUid == info.applicationInfo.uid) {
                        packageNames.add(info.packageName);
                    }
                }
                packageNames.add(context.getPackageName());
            }

            Logger.debug(TAG, "getPackagesForUid: %d, %d, %d, %d, %s",
                    uid, clientUid, myProcUid, registryId, packageNames);
            // Since a HashSet is used, names are unique and their order is unspecified.
            return packageNames.toArray(new String[packageNames.size()]);
        }
    }

    /**
     * Plugin uids resolve to the plugin name; any uid PackageManagerHelper does not know is asked
     * of the system.
     */
    private class GetNameForUidHook extends MethodHook {
        private GetNameForUidHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            int uid = (Integer) args[0];
            Object result = PackageManagerHelper.getInstance().getNameForUid(uid);
            if (result == null) {
                return super.invoke(receiver, method, args);
            } else {
                return result;
            }
        }
    }

    /**
     * No override; getUidForSharedUser reaches MethodHook.invoke as inherited.
     */
    private class GetUidForSharedUserHook extends MethodHook {
        private GetUidForSharedUserHook(Context context) {
            super(context);
        }

    }

    /**
     * No override; getFlagsForUid is handled as inherited.
     */
    private class GetFlagsForUidHook extends MethodHook {
        private GetFlagsForUidHook(Context context) {
            super(context);
        }

    }

    /**
     * Tries the plugin resolver first, then keeps the system's answer only if one of its component
     * infos belongs to a visible app. A null result from the filter means nothing resolved.
     */
    private class ResolveIntentHook extends MethodHook {
        private ResolveIntentHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            if (args != null) {
                // Missing or mistyped arguments fall back to null intent, null type and flags 0. A
                // null intent skips the plugin lookup and goes to the system.
                Intent intent = args.length > 0 && args[0] instanceof Intent ? (Intent) args[0] : null;
                String resolvedType = args.length > 1 && (args[1] instanceof String) ? (String) args[1] : null;
                int flags = args.length > 2 && (args[2] instanceof Integer) ? (Integer) args[2] : 0;

                if (intent != null) {
                    // First search the plugin.
                    ResolveInfo info = PackageManagerHelper.getInstance().resolveIntent(intent, resolvedType, flags);
                    if (info != null) {
                        return info;
                    }
                }
            }

            ResolveInfo info = (ResolveInfo) super.invoke(receiver, method, args);

            // The checks run as an else-if chain. An activity with a hidden owner still lets a
            // visible serviceInfo or providerInfo qualify the same ResolveInfo.
            if (info != null) {
                if (info.activityInfo != null && isAppVisible(info.activityInfo.applicationInfo)) {
                    log("resolveIntent (activity): %s", info);
                    return info;
                } else if (info.serviceInfo != null && isAppVisible(info.serviceInfo.applicationInfo)) {
                    log("resolveIntent (service): %s", info);
                    return info;
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                        && info.providerInfo != null && isAppVisible(info.providerInfo.applicationInfo)) {
                    log("resolveIntent (provider): %s", info);
                    return info;
                }
            }
            return null;
        }
    }

    /**
     * Merges plugin and system activities into a map keyed by ComponentName. Plugin entries are
     * inserted first, so they win over a system entry for the same component. System entries are
     * added only when their app is visible.
     */
    private class QueryIntentActivitiesHook extends MethodHook {
        private QueryIntentActivitiesHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // Newer platforms declare a ParceledListSlice return type. The flag decides both how
            // the system result is unwrapped and how the merged list is wrapped back.
            boolean isParceledListSlice = ParceledListUtils.returnsParceledList(method);
            Map<ComponentName, ResolveInfo> infoMap = new HashMap<>();
            // First search the plugin.
            List<ResolveInfo> infoList = PackageManagerHelper.getInstance().queryIntentActivities((Intent) args[0],
                    (String) args[1], (Integer) args[2]);
            for (ResolveInfo info : infoList) {
                if (info.activityInfo != null) {
                    // ResolveInfo entries without activityInfo are dropped.
                    infoMap.put(PackageUtils.toComponentName(info.activityInfo), info);
                    log("queryIntentActivities (plugin): %s", info.activityInfo);
                }
            }

            // Next search from the system, but only allow system application.
            Object result = super.invoke(receiver, method, args);
            if (isParceledListSlice) {
                // ParceledListSliceRef.getList is a reflective accessor that pulls the plain List
                // out of the slice.
                result = ParceledListSliceRef.getList.call(result);
            }
            infoList = (List<ResolveInfo>) result;

            if (infoList != null) {
                for (ResolveInfo info : infoList) {
                    if (info.activityInfo != null) {
                        ComponentName component = PackageUtils.toComponentName(info.activityInfo);
                        if (!infoMap.containsKey(component) && isAppVisible(info.activityInfo.applicationInfo)) {
                            infoMap.put(component, info);
                            log("queryIntentActivities (system): %s", info.activityInfo);
                        }
                    }
                }
            }

            // For example, if the plugin gives A and the system gives A, B (system app) and C
            // (third-party), the caller sees the plugin's A and B. Order follows HashMap
            // iteration, not the system ordering.
            return isParceledListSlice
                    ? ParceledListUtils.create(new ArrayList<>(infoMap.values()))
                    : new ArrayList<>(infoMap.values());
        }
    }

    /**
     * No override; queryIntentActivityOptions is handled as inherited.
     */
    private class QueryIntentActivityOptionsHook extends MethodHook {
        private QueryIntentActivityOptionsHook(Context context) {
            super(context);
        }

    }

    /**
     * Same merge as QueryIntentActivitiesHook, applied to broadcast receivers, which are also
     * keyed through activityInfo.
     */
    private class QueryIntentReceiversHook extends MethodHook {
        private QueryIntentReceiversHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            boolean isParceledListSlice = ParceledListUtils.returnsParceledList(method);
            Map<ComponentName, ResolveInfo> infoMap = new HashMap<>();
            // First search the plugin.
            List<ResolveInfo> infoList = PackageManagerHelper.getInstance().queryIntentReceivers((Intent) args[0],
                    (String) args[1], (Integer) args[2]);
            for (ResolveInfo info : infoList) {
                if (info.activityInfo != null) {
                    infoMap.put(PackageUtils.toComponentName(info.activityInfo), info);
                    log("queryIntentReceivers (plugin): %s", info.activityInfo);
                }
            }

            Object result = super.invoke(receiver, method, args);
            // Find the system.
            if (isParceledListSlice) {
                result = ParceledListSliceRef.getList.call(result);
            }
            infoList = (List<ResolveInfo>) result;

            if (infoList != null) {
                for (ResolveInfo info : infoList) {
                    if (info.activityInfo != null) {
                        ComponentName component = PackageUtils.toComponentName(info.activityInfo);
                        if (!infoMap.containsKey(component) && isAppVisible(info.activityInfo.applicationInfo)) {
                            infoMap.put(component, info);
                            log("queryIntentReceivers (system): %s", info.activityInfo);
                        }
                    }
                }
            }

            return isParceledListSlice
                    ? ParceledListUtils.create(new ArrayList<>(infoMap.values()))
                    : new ArrayList<>(infoMap.values());
        }
    }

    /**
     * Plugin services win. A system result is kept only if serviceInfo is present and its app
     * passes isAppVisible; otherwise the caller gets null.
     */
    private class ResolveServiceHook extends MethodHook {
        private ResolveServiceHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            if (args != null) {
                Intent intent = args.length > 0 && args[0] instanceof Intent ? (Intent) args[0] : null;
                String resolvedType = args.length > 1 && (args[1] instanceof String) ? (String) args[1] : null;
                // Boxed here because the ternary's 0 branch autoboxes;
                // PackageManagerHelper.resolveService receives the Integer.
                Integer flags = args.length > 2 && (args[2] instanceof Integer) ? (Integer) args[2] : 0;
                if (intent != null) {
                    ResolveInfo info = PackageManagerHelper.getInstance().resolveService(intent, resolvedType, flags);
                    if (info != null) {
                        log("resolveService (plugin): %s", info.serviceInfo);
                        return info;
                    }
                }
            }

            ResolveInfo info = (ResolveInfo) super.invoke(receiver, method, args);
            if (info != null && info.serviceInfo != null &&
                    isAppVisible(info.serviceInfo.applicationInfo)) {
                log("resolveService (system): %s", info.serviceInfo);
                return info;
            }
            return null;
        }
    }

    /**
     * Service version of the merge: keys come from serviceInfo, so entries without one are dropped
     * from both sources.
     */
    private class QueryIntentServicesHook extends MethodHook {
        private QueryIntentServicesHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            boolean isParceledListSlice = ParceledListUtils.returnsParceledList(method);
            Map<ComponentName, ResolveInfo> infoMap = new HashMap<>();
            // First search the plugin.
            List<ResolveInfo> infoList = PackageManagerHelper.getInstance().queryIntentServices((Intent) args[0],
                    (String) args[1], (Integer) args[2]);
            for (ResolveInfo info : infoList) {
                if (info.serviceInfo != null) {
                    infoMap.put(PackageUtils.toComponentName(info.serviceInfo), info);
                    log("queryIntentServices (plugin): %s", info.serviceInfo);
                }
            }

            // Next search from the system, but only allow system application.
            Object result = super.invoke(receiver, method, args);
            if (isParceledListSlice) {
                result = ParceledListSliceRef.getList.call(result);
            }
            infoList = (List<ResolveInfo>) result;

            if (infoList != null) {
                for (ResolveInfo info : infoList) {
                    if (info.serviceInfo != null) {
                        ComponentName component = PackageUtils.toComponentName(info.serviceInfo);
                        if (!infoMap.containsKey(component) && isAppVisible(info.serviceInfo.applicationInfo)) {
                            infoMap.put(component, info);
                            log("queryIntentServices (system): %s", info.serviceInfo);
                        }
                    }
                }
            }

            return isParceledListSlice
                    ? ParceledListUtils.create(new ArrayList<>(infoMap.values()))
                    : new ArrayList<>(infoMap.values());
        }
    }

    /**
     * TargetApi only silences lint for KITKAT fields such as ResolveInfo.providerInfo;
     * registration is not version-gated in registerHooks.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private class QueryIntentContentProvidersHook extends MethodHook {
        private QueryIntentContentProvidersHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // Provider version of the merge, keyed by providerInfo, with the same
            // ParceledListSlice unwrap and rewrap as the other query handlers.
            boolean isParceledListSlice = ParceledListUtils.returnsParceledList(method);
            Map<ComponentName, ResolveInfo> infoMap = new HashMap<>();
            // First search the plugin.
            List<ResolveInfo> infoList = PackageManagerHelper.getInstance().queryIntentContentProviders((Intent) args[0],
                    (String) args[1], (Integer) args[2]);
            for (ResolveInfo info : infoList) {
                if (info.providerInfo != null) {
                    infoMap.put(PackageUtils.toComponentName(info.providerInfo), info);
                    log("queryIntentContentProviders (plugin): %s", info.providerInfo);
                }
            }

            // Next search from the system, but only allow system application.
            Object result = super.invoke(receiver, method, args);
            if (isParceledListSlice) {
                result = ParceledListSliceRef.getList.call(result);
            }
            infoList = (List<ResolveInfo>) result;

            if (infoList != null) {
                for (ResolveInfo resolveInfo : infoList) {
                    if (resolveInfo.providerInfo != null) {
                        final ComponentName component = PackageUtils.toComponentName(resolveInfo.providerInfo);
                        if (!infoMap.containsKey(component) && isAppVisible(resolveInfo.providerInfo.applicationInfo)) {
                            infoMap.put(component, resolveInfo);
                            log("queryIntentContentProviders (system): %s", resolveInfo.providerInfo);
                        }
                    }
                }
            }
            return isParceledListSlice
                    ? ParceledListUtils.create(new ArrayList<>(infoMap.values()))
                    : new ArrayList<>(infoMap.values());
        }
    }

    /**
     * A plugin provider for the authority is returned as is. Otherwise the system provider is
     * returned only if its app is visible, else null.
     */
    private class ResolveContentProviderHook extends MethodHook {
        private ResolveContentProviderHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // Expects args[0] to be the authority String and args[1] the flags.
            String authority = (String) args[0];
            int flags = (Integer) args[1];

            ProviderInfo providerInfo = PackageManagerHelper.getInstance().resolveContentProvider(authority, flags);
            if (providerInfo != null) {
                log("resolveContentProvider (plugin): %s", providerInfo);
            } else {
                // If no plugin found, just use the system one.
                providerInfo = (ProviderInfo) super.invoke(receiver, method, args);
                if (providerInfo != null && isAppVisible(providerInfo.applicationInfo)) {
                    log("resolveContentProvider (system): %s", providerInfo);
                } else {
                    providerInfo = null;
                }
            }
            return providerInfo;
        }
    }

    /**
     * Merges ProviderInfo objects directly rather than ResolveInfo, keyed by ComponentName so
     * plugin providers take precedence.
     */
    private class QueryContentProvidersHook extends MethodHook {
        private QueryContentProvidersHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            String processName = (String) args[0];
            int uid = (Integer) args[1];
            int flags = (Integer) args[2];
            boolean isParceledListSlice = ParceledListUtils.returnsParceledList(method);

            Map<ComponentName, ProviderInfo> providers = new HashMap<>();
            // Add all plugin providers.
            for (ProviderInfo providerInfo : PackageManagerHelper.getInstance().queryContentProviders(processName, uid, flags)) {
                providers.put(PackageUtils.toComponentName(providerInfo), providerInfo);
                log("queryContentProviders (plugin): %s", providerInfo);
            }

            Object result = super.invoke(receiver, method, args);
            List<ProviderInfo> providerInfoList;
            // The unwrap is chosen by the declared return type, matching the rewrap at the end.
            if (isParceledListSlice) {
                providerInfoList = ParceledListSliceRef.getList.call(result);
            } else {
                providerInfoList = (List<ProviderInfo>) result;
            }

            if (providerInfoList != null) {
                for (ProviderInfo providerInfo : providerInfoList) {
                    // Skip providers already added from the plugin.
                    if (providers.containsKey(PackageUtils.toComponentName(providerInfo))) {
                        continue;
                    }
                    if (isAppVisible(providerInfo.applicationInfo)) {
                        providers.put(PackageUtils.toComponentName(providerInfo), providerInfo);
                        log("queryContentProviders (system): %s", providerInfo);
                    }
                }
            }
            return isParceledListSlice
                    ? ParceledListUtils.create(new ArrayList<>(providers.values()))
                    : new ArrayList<>(providers.values());
        }
    }

    /**
     * No override; querySyncProviders reaches MethodHook.invoke as inherited.
     */
    private class QuerySyncProvidersHook extends MethodHook {
        private QuerySyncProvidersHook(Context context) {
            super(context);
        }

    }

    /**
     * No override; getPersistentApplications is passed through as inherited.
     */
    private class GetPersistentApplicationsHook extends MethodHook {
        private GetPersistentApplicationsHook(Context context) {
            super(context);
        }

    }

    /**
     * Never calls MethodHook.invoke. It reads the host PackageManager directly and merges by
     * package name, with plugins first. The answer is always wrapped by ParceledListUtils.create,
     * whatever the method's declared return type.
     */
    private class GetInstalledApplicationsHook extends MethodHook {
        private GetInstalledApplicationsHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // A first argument that is not an Integer, such as a Long too large to narrow, yields
            // an empty list instead of the system's.
            if (args.length > 0 && args[0] instanceof Integer) {
                int flags = (Integer) args[0];
                Map<String, ApplicationInfo> applicationInfoMap = new HashMap<>();

                // First add all plugin ApplicationInfo
                List<ApplicationInfo> installedPlugins = PackageManagerHelper.getInstance().getInstalledApplications(flags);
                for (ApplicationInfo appInfo : installedPlugins) {
                    // Ignore disabled plugins.
                    if (appInfo.enabled) {
                        log("installed application (plugin): %s", appInfo.packageName);
                        applicationInfoMap.put(appInfo.packageName, appInfo);
                    }
                }

                // Next, add all system ApplicationInfo but only allow system application.
                List<ApplicationInfo> result = PackageManagerHelper.getInstance()
                        .getHostPackageManager().getInstalledApplications(flags);
                for (ApplicationInfo appInfo : result) {
                    // The containsKey test keeps the plugin entry when a plugin shares a package
                    // name with a system app.
                    if (!applicationInfoMap.containsKey(appInfo.packageName)
                            && isAppVisible(appInfo)) {
                        log("installed application (system): %s", appInfo.packageName);
                        applicationInfoMap.put(appInfo.packageName, appInfo);
                    }
                }

                return ParceledListUtils.create(new ArrayList<>(applicationInfoMap.values()));
            } else {
                return ParceledListUtils.create(new ArrayList<>());
            }
        }
    }

    /**
     * No override; getPackagesHoldingPermissions is passed through unmodified.
     */
    private class GetPackagesHoldingPermissionsHook extends MethodHook {
        private GetPackagesHoldingPermissionsHook(Context context) {
            super(context);
        }

    }

    /**
     * Package-level twin of GetInstalledApplicationsHook. Plugin PackageInfo goes in first, then
     * visible host entries not already present, and the answer is always wrapped with
     * ParceledListUtils.create.
     */
    private class GetInstalledPackagesHook extends MethodHook {
        private GetInstalledPackagesHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            if (args.length > 0 && args[0] instanceof Integer) {
                int flags = (Integer) args[0];
                Map<String, PackageInfo> packageInfoMap = new HashMap<>();

                // First add all plugin PackageInfo
                List<PackageInfo> installedPlugins = PackageManagerHelper.getInstance().getInstalledPackages(flags);
                for (PackageInfo pkgInfo : installedPlugins) {
                    // Ignore disabled plugins.
                    if (pkgInfo.applicationInfo.enabled) {
                        packageInfoMap.put(pkgInfo.packageName, pkgInfo);
                        log("installed package (plugin): %s", pkgInfo.packageName);
                    }
                }

                // Then add all system PackageInfo but only allow system application.
                List<PackageInfo> result = PackageManagerHelper.getInstance()
                        .getHostPackageManager().getInstalledPackages(flags);
                for (PackageInfo pkgInfo : result) {
                    if (!packageInfoMap.containsKey(pkgInfo.packageName)
                            && isAppVisible(pkgInfo.applicationInfo)) {
                        packageInfoMap.put(pkgInfo.packageName, pkgInfo);
                        log("installed package (system): %s", pkgInfo.packageName);
                    }
                }

                return ParceledListUtils.create(new ArrayList<>(packageInfoMap.values()));
            } else {
                return ParceledListUtils.create(new ArrayList<>());
            }
        }
    }

    /**
     * Routes by component: plugin components go to PackageManagerHelper, and everything else goes
     * to the system with no visibility filter.
     */
    private class GetInstrumentationInfoHook extends MethodHook {
        private GetInstrumentationInfoHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            ComponentName className = (ComponentName) args[0];
            int flags = (Integer) args[1];

            // First search the plugin.
            if (PackageManagerHelper.getInstance().isPluginComponent(className)) {
                return PackageManagerHelper.getInstance().getInstrumentationInfo(className, flags);
            } else {
                return super.invoke(receiver, method, args);
            }
        }
    }

    /**
     * Plugin target packages are answered by PackageManagerHelper.queryInstrumentation; other
     * packages go to the system unchanged.
     */
    private class QueryInstrumentationHook extends MethodHook {
        private QueryInstrumentationHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            String targetPackage = (String) args[0];
            int flags = (Integer) args[1];
            if (PackageManagerHelper.getInstance().isPluginPackage(targetPackage)) {
                return PackageManagerHelper.getInstance().queryInstrumentation(targetPackage, flags);
            }

            return super.invoke(receiver, method, args);
        }
    }

    /**
     * A plugin package reports the host package as its installer; other packages get the system's
     * answer.
     */
    private class GetInstallerPackageNameHook extends MethodHook {
        private GetInstallerPackageNameHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            if (args == null || args.length <= 0 || !(args[0] instanceof String)) {
                return super.invoke(receiver, method, args);
            }

            String targetPackage = (String) args[0];
            if (PackageManagerHelper.getInstance().isPluginPackage(targetPackage)) {
                return context.getPackageName();
            }
            return super.invoke(receiver, method, args);
        }
    }

    /**
     * Adding a plugin to the preferred list acts on the host package instead, the same rewrite as
     * GrantPermissionHook.
     */
    private class AddPackagePreferredHook extends MethodHook {
        private AddPackagePreferredHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            if (args == null || args.length <= 0 || !(args[0] instanceof String)) {
                return super.invoke(receiver, method, args);
            }

            String targetPackage = (String) args[0];
            if (PackageManagerHelper.getInstance().isPluginPackage(targetPackage)) {
                args[0] = context.getPackageName();
            }

            return super.invoke(receiver, method, args);
        }
    }

    /**
     * Same rewrite as AddPackagePreferredHook, for removal.
     */
    private class RemovePackagePreferredHook extends MethodHook {
        private RemovePackagePreferredHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            if (args == null || args.length <= 0 || !(args[0] instanceof String)) {
                return super.invoke(receiver, method, args);
            }

            String targetPackage = (String) args[0];
            if (PackageManagerHelper.getInstance().isPluginPackage(targetPackage)) {
                args[0] = context.getPackageName();
            }

            return super.invoke(receiver, method, args);
        }
    }

    /**
     * No override; getPreferredPackages is passed through as inherited.
     */
    private class GetPreferredPackagesHook extends MethodHook {
        private GetPreferredPackagesHook(Context context) {
            super(context);
        }

    }

    /**
     * No override; resetPreferredActivities is passed through as inherited.
     */
    private class ResetPreferredActivitiesHook extends MethodHook {
        private ResetPreferredActivitiesHook(Context context) {
            super(context);
        }

    }

    /**
     * No override; getLastChosenActivity is passed through as inherited.
     */
    private class GetLastChosenActivityHook extends MethodHook {
        private GetLastChosenActivityHook(Context context) {
            super(context);
        }

    }

    /**
     * No override; setLastChosenActivity is passed through as inherited.
     */
    private class SetLastChosenActivityHook extends MethodHook {
        private SetLastChosenActivityHook(Context context) {
            super(context);
        }

    }

    /**
     * No override; addPreferredActivity is passed through as inherited.
     */
    private class AddPreferredActivityHook extends MethodHook {
        private AddPreferredActivityHook(Context context) {
            super(context);
        }

    }

    /**
     * No override; replacePreferredActivity is passed through as inherited.
     */
    private class ReplacePreferredActivityHook extends MethodHook {
        private ReplacePreferredActivityHook(Context context) {
            super(context);
        }

    }

    /**
     * Clearing preferred activities for a plugin clears the host's entries instead.
     */
    private class ClearPackagePreferredHook extends MethodHook {
        private ClearPackagePreferredHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            if (args == null || args.length <= 0 || !(args[0] instanceof String)) {
                return super.invoke(receiver, method, args);
            }

            String targetPackage = (String) args[0];
            if (PackageManagerHelper.getInstance().isPluginPackage(targetPackage)) {
                args[0] = context.getPackageName();
            }

            return super.invoke(receiver, method, args);
        }
    }

    /**
     * No override; getPreferredActivities is passed through as inherited.
     */
    private class GetPreferredActivitiesHook extends MethodHook {
        private GetPreferredActivitiesHook(Context context) {
            super(context);
        }
    }

    /**
     * No override; getHomeActivities is passed through as inherited.
     */
    private class GetHomeActivitiesHook extends MethodHook {
        private GetHomeActivitiesHook(Context context) {
            super(context);
        }
    }

    /**
     * Every component, plugin or not, is recorded only in PackageManagerHelper. The system setting
     * is never changed, and null is returned because the method returns nothing.
     */
    private class SetComponentEnabledSettingHook extends MethodHook {
        private SetComponentEnabledSettingHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            ComponentName className = (ComponentName) args[0];
            int newState = (Integer) args[1];
            int flags = (Integer) args[2];

            PackageManagerHelper.getInstance().setComponentEnabledSetting(className, newState, flags);
            return null;
        }
    }

    /**
     * Answers for every component from PackageManagerHelper's own record, consistent with
     * SetComponentEnabledSettingHook.
     */
    private class GetComponentEnabledSettingHook extends MethodHook {
        private GetComponentEnabledSettingHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            ComponentName className = (ComponentName) args[0];
            return PackageManagerHelper.getInstance().getComponentEnabledSetting(className);
        }
    }

    /**
     * The call is only logged. No state changes anywhere, so GetApplicationEnabledSettingHook
     * keeps reporting the previous state.
     */
    private class SetAppEnabledSettingHook extends MethodHook {
        private SetAppEnabledSettingHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            Logger.debug(TAG, "setApplicationEnabledSetting: " + Arrays.toString(args));
            return null;
        }
    }

    /**
     * Maps plugin and visible-system packages to an enabled state and reports every other named
     * package as DISABLED, so hidden apps look switched off.
     */
    private class GetApplicationEnabledSettingHook extends MethodHook {
        private GetApplicationEnabledSettingHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            if (args != null && args.length > 0 && args[0] instanceof String) {
                String packageName = (String) args[0];
                if (PackageManagerHelper.getInstance().isPluginPackage(packageName)) {
                    ApplicationInfo ai = PackageManagerHelper.getInstance().getApplicationInfo(packageName, 0);
                    if (ai != null) {
                        log("getApplicationEnabledSetting (plugin): %s, %b", packageName, ai.enabled);
                        // For example, an enabled plugin reports COMPONENT_ENABLED_STATE_DEFAULT,
                        // not ENABLED, and a disabled one reports DISABLED.
                        return ai.enabled ?
                                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT :
                                PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                    } else {
                        log("getApplicationEnabledSetting (plugin but not found): %s", packageName);
                        return PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                    }
                } else {
                    PackageManager pm = PackageManagerHelper.getInstance().getHostPackageManager();
                    try {
                        // Uses the host PackageManager directly, so a missing package surfaces as
                        // NameNotFoundException and is caught below.
                        final ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
                        if (isAppVisible(ai)) {
                            log("getApplicationEnabledSetting (system): %s, %b", packageName, ai.enabled);
                            // Only visible packages get their real setting from the host
                            // PackageManager.
                            return pm.getApplicationEnabledSetting(packageName);
                        } else {
                            log("getApplicationEnabledSetting (invalid): %s", packageName);
                            return PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        log("getApplicationEnabledSetting (system but not found): %s", packageName);
                        return PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                    }
                }
            }
            // Reached only when the first argument is missing or not a String.
            return super.invoke(receiver, method, args);
        }
    }

    /**
     * Stopping a plugin package kills its processes through ProcessRegistry instead of changing
     * the system's stopped flag; other packages pass through.
     */
    private class SetPackageStoppedHook extends MethodHook {
        private SetPackageStoppedHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            if (args != null && args.length > 0 && args[0] instanceof String) {
                String packageName = (String) args[0];
                if (PackageManagerHelper.getInstance().isPluginPackage(packageName)) {
                    ProcessRegistry.INSTANCE.killApplication(packageName);
                    return null;
                }
            }
            return super.invoke(receiver, method, args);
        }
    }

    /**
     * Plugin cache deletion is done by PackageManagerHelper with the caller's observer. Calls
     * whose second argument ArgValidator.isValid rejects go to the system untouched.
     */
    private class DeleteCacheFilesHook extends MethodHook {
        private DeleteCacheFilesHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            if (args == null || args.length < 2
                    || !(args[0] instanceof String) || !ArgValidator.isValid(args[1])) {
                return super.invoke(receiver, method, args);
            }

            String packageName = (String) args[0];
            if (PackageManagerHelper.getInstance().isPluginPackage(packageName)) {
                Object observer = args[1];
                PackageManagerHelper.getInstance().deleteApplicationCacheFiles(packageName, observer);
                return null;
            } else {
                return super.invoke(receiver, method, args);
            }
        }
    }

    /**
     * Same routing as DeleteCacheFilesHook, but PackageManagerHelper.clearApplicationUserData
     * receives the observer for plugin packages.
     */
    private class ClearUserDataHook extends MethodHook {
        private ClearUserDataHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            if (args == null || args.length < 2
                    || !(args[0] instanceof String) || !ArgValidator.isValid(args[1])) {
                return super.invoke(receiver, method, args);
            }

            String packageName = (String) args[0];
            if (PackageManagerHelper.getInstance().isPluginPackage(packageName)) {
                Object userDataObserver = args[1];
                PackageManagerHelper.getInstance().clearApplicationUserData(packageName, userDataObserver);
                return null;
            } else {
                return super.invoke(receiver, method, args);
            }
        }
    }

    /**
     * The override only calls MethodHook.invoke, so getPackageSizeInfo behaves as if it had no
     * override.
     */
    private class PackageSizeInfoHook extends MethodHook {
        private PackageSizeInfoHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            return super.invoke(receiver, method, args);
        }
    }

    /**
     * No override; registerHooks later maps performDexOpt to a FixedReturnHook under the same key.
     */
    private class PerformDexOptHook extends MethodHook {
        private PerformDexOptHook(Context context) {
            super(context);
        }
    }

    /**
     * No override; movePackage is passed through as inherited.
     */
    private class MovePackageHook extends MethodHook {
        private MovePackageHook(Context context) {
            super(context);
        }
    }

    /**
     * Plugin packages always count as available; others get the system's answer.
     */
    private static class IsPackageAvailableHook extends MethodHook {
        private IsPackageAvailableHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            String packageName = (String) args[0];
            return PackageManagerHelper.getInstance().isPluginPackage(packageName) ? true : super.invoke(receiver, method, args);
        }
    }

    /**
     * Plugin packages are removed through PackageManagerHelper with flags 0. Non-plugin packages
     * are not deleted, and the system is never called for any package.
     */
    private static class DeletePackageHook extends MethodHook {
        private DeletePackageHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            String packageName = (String) args[0];
            if (PackageManagerHelper.getInstance().isPluginPackage(packageName)) {
                PackageManagerHelper.getInstance().deletePackage(packageName, 0);
                return null;
            } else {
                return null;
            }
        }
    }

    /**
     * Wraps the real package installer returned by the system in a dynamic proxy that rewrites
     * package arguments for selected methods.
     */
    private static class PackageInstallerHook extends MethodHook {
        private PackageInstallerHook(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
            // The cast expects MethodHook.invoke to return a non-null IInterface; its class
            // supplies the loader and interfaces for the proxy.
            IInterface packageInstaller = (IInterface) super.invoke(receiver, method, args);
            return Proxy.newProxyInstance(
                    packageInstaller.getClass().getClassLoader(),
                    packageInstaller.getClass().getInterfaces(),
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                            String name = method.getName();
                            if (name.equals("getMySessions")) {
                                // getMySessions and createSession get their first String argument
                                // replaced with the host package before being forwarded.
                                replacePackageArg(args);
                            } else if (name.equals("createSession")) {
                                replacePackageArg(args);
                            } else if (name.equals("abandonSession")) {
                                try {
                                    // Any exception from abandonSession, including the
                                    // InvocationTargetException wrapping a remote failure, is
                                    // turned into a return of 0.
                                    return method.invoke(packageInstaller, args);
                                } catch (Exception e) {
                                    // Failures are ignored.
                                    return 0;
                                }
                            }
                            // Calls not matched above, and the rewritten ones, are forwarded to
                            // the real installer with the possibly modified args.
                            return method.invoke(packageInstaller, args);
                        }
                    });
        }

        // Replaces the first String argument with the host package name and returns the original value.
        private static String replacePackageArg(Object[] args) {
            // For example, args ["com.example.a", 3] has its String at index 0, so it becomes
            // [host package, 3] and "com.example.a" is returned. Without any String argument
            // nothing changes and null is returned.
            String packageName = null;
            if (args != null) {
                int stringArgIdx = findArgIndex(args, String.class);
                if (stringArgIdx != -1) {
                    packageName = (String) args[stringArgIdx];
                    // The host name comes from PackageManagerHelper's context, because this nested
                    // class is static and cannot reach the outer context field.
                    args[stringArgIdx] = PackageManagerHelper.getInstance().getContext().getPackageName();
                }
            }
            return packageName;
        }

        /**
         * Returns the position of the first non-null argument whose runtime class is exactly
         * clazz, or -1. For example, [null, 5, "x"] with String.class gives 2.
         */
        private static int findArgIndex(Object[] args, Class<?> clazz) {
            if (!isEmpty(args)) {
                int index = -1;
                for (Object arg : args) {
                    // The index advances before the null skip, so it always matches the argument's
                    // position in the array.
                    index++;
                    if (arg == null) continue;
                    if (clazz != arg.getClass()) continue;
                    return index;
                }
            }
            return -1;
        }

        private static <T> boolean isEmpty(T[] args) {
            // Null and zero-length arrays are treated alike, so findArgIndex returns -1 for both.
            return args == null || args.length == 0;
        }
    }
}
