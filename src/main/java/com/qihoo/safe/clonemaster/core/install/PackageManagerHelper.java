package com.qihoo.safe.clonemaster.core.install;

import android.app.ActivityThread;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageDataObserver;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.RemoteException;

import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.hook.delegate.TaskDescriptionDelegate;
import com.qihoo.safe.clonemaster.core.parcel.PluginInfo;
import com.qihoo.safe.clonemaster.core.service.ServiceHub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The client of the clone package manager, one per process. Every clone query goes to
 * IPluginManager, served by PluginPackageManager in the SVR process, through the binder that
 * ServiceHub fetches from CoreServiceProvider. When the service is missing or the call fails, the
 * answer is the one for an unknown package: null, false, an empty list, or -110 for an install.
 * The host's own Context and PackageManager are handed out here as well.
 */
public class PackageManagerHelper {
    private static final String TAG = PackageManagerHelper.class.getSimpleName();

    private static final PackageManagerHelper instance = new PackageManagerHelper();

    /** Data the engine keeps per clone package; cleared with setPackageData(pkg, null). */
    private final Map<String, Object> packageData = new ConcurrentHashMap<>();

    private PackageManagerHelper() {}

    public static PackageManagerHelper getInstance() {
        return instance;
    }

    private interface Call<T> {
        T run(IPluginManager pm) throws RemoteException;
    }

    private <T> T call(String name, T fallback, Call<T> call) {
        IPluginManager pm = ServiceHub.getInstance().getPluginManager(getHostContext());
        if (pm != null) {
            try {
                T result = call.run(pm);
                return result != null ? result : fallback;
            } catch (RemoteException e) {
                Logger.error(TAG, name + " exception", e);
            }
        }
        return fallback;
    }

    private static <T> List<T> listOf(List<T> list) {
        return list != null ? new ArrayList<>(list) : new ArrayList<T>();
    }

    private static <T extends android.os.Parcelable> List<T> itemsOf(PluginInfo<T> info) {
        return info != null ? listOf(info.getItems()) : new ArrayList<T>();
    }

    // ---- the host ----

    /** The host application's context, the same in every process of the host. */
    public Context getHostContext() {
        return ActivityThread.currentApplication();
    }

    public Context getContext() {
        return getHostContext();
    }

    /** The device's package manager, which knows the real installed apps but no clone. */
    public PackageManager getHostPackageManager() {
        return getHostContext().getPackageManager();
    }

    public PackageManager getPackageManager() {
        return getHostPackageManager();
    }

    public Object getPackageData(String packageName) {
        return packageData.get(packageName);
    }

    public void setPackageData(String packageName, Object data) {
        if (data == null) {
            packageData.remove(packageName);
        } else {
            packageData.put(packageName, data);
        }
    }

    /** The host changes no clone's task description: a clone's own label and icon are kept. */
    public TaskDescriptionDelegate getTaskDescriptionDelegate() {
        return null;
    }

    /** The device's packages changed: the clones are checked against them again. */
    public void refresh() {
        call("updatePackages", null, pm -> { pm.updatePackages(); return null; });
    }

    // ---- install and uninstall ----

    /**
     * Clones the app whose APK is at apkPath; flag 2 replaces an installed clone. The callback
     * hears the progress and the result.
     *
     * @return 1 queued, -1 already installed or queued, -2 not a valid APK
     */
    public int installPackage(String apkPath, int flags, InstallationCallback callback) {
        return call("installPackage", -110, pm -> pm.installPackage(apkPath, flags, callback));
    }

    /** @return 1 when the clone was removed, -1 when it was not a clone */
    public int deletePackage(String packageName, int flags) {
        return call("deletePackage", -1, pm -> pm.deletePackage(packageName, flags));
    }

    public int uninstallPackage(String packageName, int flags) {
        return deletePackage(packageName, flags);
    }

    public boolean isInstalling(String packageName) {
        return call("isInstalling", false, pm -> pm.isInstalling(packageName));
    }

    /** @return the install progress 0..100, 100 when nothing is pending */
    public int getInstallProgress(String packageName) {
        return call("getInstallProgress", 100, pm -> pm.getInstallProgress(packageName));
    }

    // ---- which packages are clones ----

    public boolean isPluginPackage(String packageName) {
        return packageName != null && call("isInstalled", false, pm -> pm.isInstalled(packageName));
    }

    public boolean isClonePackage(String packageName) {
        return isPluginPackage(packageName);
    }

    public boolean isInstalled(String packageName) {
        return isPluginPackage(packageName);
    }

    public boolean isPackageInstalled(String packageName) {
        return isPluginPackage(packageName);
    }

    public boolean isPluginComponent(ComponentName component) {
        return component != null && isPluginPackage(component.getPackageName());
    }

    /** The installed clones. */
    public List<PackageInfo> getInstalledPackages(int flags) {
        return itemsOf(call("getInstalledPackages", null, pm -> pm.getInstalledPackages(flags)));
    }

    public List<ApplicationInfo> getInstalledApplications(int flags) {
        return itemsOf(call("getInstalledApplications", null, pm -> pm.getInstalledApplications(flags)));
    }

    /** The apps queued for cloning, as the device knows them. The list may be changed. */
    public List<PackageInfo> getPluginPackages(int flags) {
        return listOf(call("getPendingPackages", null, pm -> pm.getPendingPackages(flags)));
    }

    public List<PackageInfo> getSystemPackages(int flags) {
        return getPluginPackages(flags);
    }

    /** The number of clones, GMS packages left out. */
    public int getInstalledCount() {
        return call("getInstalledCount", 0, IPluginManager::getInstalledCount);
    }

    public int getUserAppCount() {
        return getInstalledCount();
    }

    // ---- package and component info ----

    public PackageInfo getPackageInfo(String packageName, int flags) {
        return call("getPackageInfo", null, pm -> pm.getPackageInfo(packageName, flags));
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags) {
        return call("getApplicationInfo", null, pm -> pm.getApplicationInfo(packageName, flags));
    }

    public ActivityInfo getActivityInfo(ComponentName component, int flags) {
        return call("getActivityInfo", null, pm -> pm.getActivityInfo(component, flags));
    }

    public ActivityInfo getReceiverInfo(ComponentName component, int flags) {
        return call("getReceiverInfo", null, pm -> pm.getReceiverInfo(component, flags));
    }

    public ServiceInfo getServiceInfo(ComponentName component, int flags) {
        return call("getServiceInfo", null, pm -> pm.getServiceInfoForComponent(component, flags));
    }

    public ProviderInfo getProviderInfo(ComponentName component, int flags) {
        return call("getProviderInfo", null, pm -> pm.getProviderInfo(component, flags));
    }

    public InstrumentationInfo getInstrumentationInfo(ComponentName component, int flags) {
        return call("getInstrumentationInfo", null, pm -> pm.getInstrumentationInfo(component, flags));
    }

    public int getPackageUid(String packageName) {
        return call("getPackageUid", -1, pm -> pm.getPluginUid(packageName));
    }

    /** @return the clone's name for the uid, null when the uid is no clone's */
    public String getNameForUid(int uid) {
        return call("getNameForUid", null, pm -> pm.getPluginPackageName(uid));
    }

    public String getPluginPackageForUid(int uid) {
        return getNameForUid(uid);
    }

    // ---- intent resolution ----

    public ActivityInfo resolveActivityInfo(Intent intent, int flags) {
        return call("resolveActivityInfo", null, pm -> pm.resolveActivityInfo(intent, flags));
    }

    public ServiceInfo resolveServiceInfo(Intent intent, int flags) {
        return call("resolveServiceInfo", null, pm -> pm.getServiceInfo(intent, flags));
    }

    public ResolveInfo resolveIntent(Intent intent, String resolvedType, int flags) {
        return call("resolveIntent", null, pm -> pm.resolveIntent(intent, resolvedType, flags));
    }

    public ResolveInfo resolveService(Intent intent, String resolvedType, int flags) {
        return call("resolveService", null, pm -> pm.resolveService(intent, resolvedType, flags));
    }

    public List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags) {
        return listOf(call("queryIntentActivities", null, pm -> pm.queryIntentActivities(intent, resolvedType, flags)));
    }

    public List<ResolveInfo> queryIntentServices(Intent intent, String resolvedType, int flags) {
        return listOf(call("queryIntentServices", null, pm -> pm.queryIntentServices(intent, resolvedType, flags)));
    }

    public List<ResolveInfo> queryIntentReceivers(Intent intent, String resolvedType, int flags) {
        return listOf(call("queryIntentReceivers", null, pm -> pm.queryBroadcastReceivers(intent, resolvedType, flags)));
    }

    public List<ResolveInfo> queryIntentContentProviders(Intent intent, String resolvedType, int flags) {
        return listOf(call("queryIntentContentProviders", null, pm -> pm.queryIntentContentProviders(intent, resolvedType, flags)));
    }

    // ---- providers and instrumentation ----

    public ProviderInfo resolveContentProvider(String authority, int flags) {
        return call("resolveContentProvider", null, pm -> pm.getProviderInfoByAuthority(authority, flags));
    }

    public ProviderInfo resolveProviderInfo(String authority, int flags) {
        return resolveContentProvider(authority, flags);
    }

    public ProviderInfo getProviderInfo(String authority, int flags) {
        return resolveContentProvider(authority, flags);
    }

    /** The providers of the clones that run in processName under uid, by descending initOrder. */
    public List<ProviderInfo> queryContentProviders(String processName, int uid, int flags) {
        return listOf(call("queryContentProviders", null, pm -> pm.queryProviders(processName, uid, flags)));
    }

    public List<ProviderInfo> getProviders(String processName, int uid, int flags) {
        return queryContentProviders(processName, uid, flags);
    }

    public List<InstrumentationInfo> queryInstrumentation(String targetPackage, int flags) {
        return listOf(call("queryInstrumentation", null, pm -> pm.queryInstrumentations(targetPackage, flags)));
    }

    // ---- permissions and signatures ----

    public PermissionInfo getPermissionInfo(String name, int flags) {
        return call("getPermissionInfo", null, pm -> pm.getPermissionInfo(name, flags));
    }

    public List<PermissionInfo> queryPermissionsByGroup(String group, int flags) {
        return listOf(call("queryPermissionsByGroup", null, pm -> pm.queryPermissionsByGroup(group, flags)));
    }

    public PermissionGroupInfo getPermissionGroupInfo(String name, int flags) {
        return call("getPermissionGroupInfo", null, pm -> pm.getPermissionGroupInfo(name, flags));
    }

    public List<PermissionGroupInfo> getAllPermissionGroups(int flags) {
        return listOf(call("getAllPermissionGroups", null, pm -> pm.getAllPermissionGroups(flags)));
    }

    public int checkUidPermission(String permission, int uid) {
        return call("checkUidPermission", PackageManager.PERMISSION_DENIED, pm -> pm.checkUidPermission(permission, uid));
    }

    public int checkSignatures(String packageName1, String packageName2) {
        return call("checkSignatures", PackageManager.SIGNATURE_UNKNOWN_PACKAGE, pm -> pm.checkSignatures(packageName1, packageName2));
    }

    public int checkUidSignatures(int uid1, int uid2) {
        return call("checkUidSignatures", PackageManager.SIGNATURE_UNKNOWN_PACKAGE, pm -> pm.checkUidSignatures(uid1, uid2));
    }

    // ---- component state and data ----

    public void setComponentEnabledSetting(ComponentName component, int state, int flags) {
        call("setComponentEnabledSetting", null, pm -> { pm.setComponentEnabledSetting(component, state, flags); return null; });
    }

    public int getComponentEnabledSetting(ComponentName component) {
        return call("getComponentEnabledSetting", PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm -> pm.getComponentState(component));
    }

    /** Deletes the clone's cache; observer is the platform's IPackageDataObserver, or null. */
    public void deleteApplicationCacheFiles(String packageName, Object observer) {
        PackageDataObserver wrapped = wrap(observer);
        call("deleteApplicationCacheFiles", null, pm -> { pm.deleteApplicationCacheFiles(packageName, wrapped); return null; });
    }

    /** Deletes the clone's data; observer is the platform's IPackageDataObserver, or null. */
    public void clearApplicationUserData(String packageName, Object observer) {
        PackageDataObserver wrapped = wrap(observer);
        call("clearApplicationUserData", null, pm -> { pm.clearApplicationUserData(packageName, wrapped); return null; });
    }

    private static PackageDataObserver wrap(final Object observer) {
        if (!(observer instanceof IPackageDataObserver)) {
            return null;
        }
        return new PackageDataObserver.Stub() {
            @Override
            public void onComplete(String name, boolean succeeded) throws RemoteException {
                ((IPackageDataObserver) observer).onRemoveCompleted(name, succeeded);
            }
        };
    }
}
