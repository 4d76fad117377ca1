/*
 * Serves package-manager queries, installs, deletions and updates for the plugin apps held in
 * PluginRegistry, as the binder implementation of IPluginManager. init must run first. It stores
 * the context and creates the InstallManager. Then, on a background thread, it loads every plugin
 * APK recorded under the host directory, prunes stale records, directories and registry entries,
 * registers receivers and posts the boot step to the main thread. Query methods look up
 * PluginPackage objects in the registry and mostly turn exceptions into a logged null or empty
 * result. Installs go through InstallManager; deletions tear down receivers, the process, data and
 * the database record; updatePackages reinstalls plugins whose copy on the device has a higher
 * version or, for system packages, any different version.
 */
package com.qihoo.safe.clonemaster.core.install;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArraySet;
import android.text.TextUtils;

import com.qihoo.safe.clonemaster.core.ResourceIds;
import com.qihoo.safe.clonemaster.core.account.AccountService;
import com.qihoo.safe.clonemaster.core.activity.PluginActivityManager;
import com.qihoo.safe.clonemaster.core.activity.ProcessRegistry;
import com.qihoo.safe.clonemaster.core.activity.ReceiverManager;
import com.qihoo.safe.clonemaster.core.broadcast.FileUtils;
import com.qihoo.safe.clonemaster.core.broadcast.InstalledPackageManager;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.broadcast.PackageUtils;
import com.qihoo.safe.clonemaster.core.broadcast.servicestubs.ResultCodes;
import com.qihoo.safe.clonemaster.core.core.ActivityThreadHolder;
import com.qihoo.safe.clonemaster.core.core.PluginEnvironment;
import com.qihoo.safe.clonemaster.core.hook.natives.IOHook;
import com.qihoo.safe.clonemaster.core.install.plugin.PluginPackage;
import com.qihoo.safe.clonemaster.core.parcel.PluginInfo;
import com.qihoo.safe.clonemaster.core.reflect.MethodInvoker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("all")
public class PluginPackageManager extends IPluginManager.Stub {
    private static final String TAG = PluginPackageManager.class.getSimpleName();

    /**
     * Set by init. Every method that reads the package manager, resources or
     * InstalledPackageManager needs init to have run.
     */
    private Context context;
    /**
     * Created in init. installPackage, isInstalling, getInstallProgress, getPendingPackages,
     * setPluginEnabled and reinstallPendingPackages all use it, so init must come before them.
     */
    private InstallManager installer;
    /**
     * The running update pass, or null. It is read and written only inside Runnables posted to
     * mainHandler and in onPostExecute, both of which run on the main thread.
     */
    private UpdateTask updateTask;
    private final PluginRegistry pluginRegistry = PluginRegistry.getInstance();
    /**
     * Package names from the gms_packages array, which getInstalledCount leaves out of its count.
     * The set is filled once, near the end of the init thread.
     */
    private final Set<String> gmsPackages = new HashSet<>();

    /**
     * Permissions the host app itself requests, refilled by each loadRequestedPermissions call.
     */
    private Set<String> hostPermissions = new HashSet<>(10);
    /**
     * Posts work to the main thread: the boot step, and the start of update tasks, since
     * AsyncTask.execute is meant to be called from the main thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Orders providers by initOrder, highest first: initOrder 5 sorts before 2. Equal values
     * compare as 0, and because Collections.sort is stable those providers keep their order.
     */
    private static final Comparator<ProviderInfo> providerInitOrder =
            new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    return compareInitOrder((ProviderInfo) o1, (ProviderInfo) o2);
                }

                public int compareInitOrder(ProviderInfo p1, ProviderInfo p2) {
                    int p1Order = p1.initOrder;
                    int p2Order = p2.initOrder;
                    return p1Order > p2Order ? -1 : (p1Order < p2Order ? 1 : 0);
                }
            };

    /**
     * Eagerly created single instance. The private constructor leaves context and installer null
     * until init is called.
     */
    private static PluginPackageManager instance = new PluginPackageManager();

    private PluginPackageManager() {}

    public static PluginPackageManager getInstance() {
        return instance;
    }

    /**
     * Stores the context and builds the installer synchronously, so both are usable as soon as
     * init returns. The slower loading then runs on a new thread, and queries that arrive before
     * it finishes read whatever the registry holds at that moment.
     */
    public void init(Context context) {
        this.context = context;
        this.installer = new InstallManager(this.context);

        Logger.debug(TAG, "host uid: %d", android.os.Process.myUid());

        new Thread() {
            @Override
            public void run() {
                Logger.debug(TAG, "start initializing plugin manager service");

                // Must run before loadAllPlugins, which asks UidRegistry for each package's
                // uid.
                UidRegistry.INSTANCE.initialize();

                long startLoad = System.currentTimeMillis();
                loadAllPlugins();
                Logger.debug(TAG, "finish initializing plugin manager service, cost %d ms", System.currentTimeMillis() - startLoad);

                // Runs after every parsed plugin has been added and before removeInvalidPackages,
                // which reads the registry to decide what to drop.
                pluginRegistry.initialize(true);
                loadRequestedPermissions();
                // Needs the registry filled by loadAllPlugins. A package whose APK failed to parse
                // has no registry entry, so it loses its database record here.
                removeInvalidPackages();

                // Receivers are registered only for packages in the gms_packages array or whose
                // setting records a launch (lastLaunchTime other than 0). A package that was never
                // launched gets no receivers at this point.
                String[] gmsPreloadPackages = context.getResources().getStringArray(ResourceIds.array.gms_packages);
                Set<String> preloaded = new HashSet<>();
                Collections.addAll(preloaded, gmsPreloadPackages);

                Logger.debug(TAG, "start register broadcast system");
                for (String packageName : pluginRegistry.getPackageNames()) {
                    InstalledPackageManager.PackageSetting setting = InstalledPackageManager.getInstance(context).getPackageSetting(packageName);
                    if (preloaded.contains(packageName) || (setting != null && setting.lastLaunchTime != 0L)) {
                        ReceiverManager.getInstance().registerReceivers(packageName);
                    }
                }
                Logger.debug(TAG, "finish register broadcast system");

                // Filled only after the loop above. Until then getInstalledCount also counts gms
                // packages.
                gmsPackages.addAll(Arrays.asList(context.getResources().getStringArray(ResourceIds.array.gms_packages)));

                // Last step, so the boot broadcast and the gms processes start only after plugins
                // are loaded, pruned and their receivers registered.
                startSvrBoot();
            }
        }.start();
    }

    /**
     * Posts the boot sequence to the main thread. BOOT_COMPLETED goes out only when the main
     * process is not active; the two gms processes are started in either case.
     */
    private void startSvrBoot() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                IOHook.startForSVR();

                // Marked ready before the boot broadcast below is sent.
                ReceiverManager.getInstance().setReady(true);

                if (!PluginActivityManager.getInstance().isMainProcessActive()) {
                    Logger.debug(TAG, "SVR boot completed");
                    String action = Intent.ACTION_BOOT_COMPLETED;
                    ProcessRegistry.INSTANCE.sendBroadcastAsUser(
                            context, new Intent(action), ActivityThreadHolder.getDefault());
                }
                // Both gms processes are started by package and process name, with the default
                // ActivityThreadHolder.
                PluginActivityManager.getInstance().startPackageProcess(
                        "com.google.android.gms", "com.google.android.gms", ActivityThreadHolder.getDefault());
                PluginActivityManager.getInstance().startPackageProcess(
                        "com.google.android.gms", "com.google.android.gms.persistent", ActivityThreadHolder.getDefault());
            }
        });
    }

    /**
     * clear comes first, so a second call does not keep stale entries. A null or empty
     * requestedPermissions array leaves the set empty.
     */
    private void loadRequestedPermissions() {
        try {
            hostPermissions.clear();
            // GET_PERMISSIONS fills in requestedPermissions. Any failure leaves hostPermissions
            // empty.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info != null && info.requestedPermissions != null && info.requestedPermissions.length > 0) {
                Collections.addAll(hostPermissions, info.requestedPermissions);
            }
        } catch (Exception ignored) { }
    }

    /**
     * Builds a map from package name to APK file out of the subdirectories of the host directory,
     * then parses each APK into the registry. Plain files are ignored, and the subdirectory named
     * after the host package is skipped. A directory with no InstalledPackageManager setting has
     * its plugin environment deleted and is not loaded.
     */
    private void loadAllPlugins() {
        long startTime = System.currentTimeMillis();

        String hostPackageName = context.getPackageName();
        Map<String, File> packageMap = new HashMap<>();
        File hostDir = PluginEnvironment.getHostDir();
        Logger.debug(TAG, "start loadAllPlugin: %s, %s", hostPackageName, hostDir);
        File[] plugins = hostDir.listFiles();
        // listFiles gives null when the directory is missing or unreadable. The registry then
        // stays empty, and the second pass of removeInvalidPackages treats every database record
        // as invalid.
        if (plugins == null) {
            Logger.error(TAG, "hostDir %s is null", hostDir.getAbsolutePath());
            return;
        }
        for (File file : plugins) {
            if (file.isDirectory()) {
                String name = file.getName();
                if (!hostPackageName.equals(name)) {
                    InstalledPackageManager.PackageSetting setting = InstalledPackageManager.getInstance(context).getPackageSetting(name);
                    if (setting == null) {
                        // remove plugin environment but don't update the database
                        Logger.info(TAG, "loadAllPlugin missing package: %s", name);
                        PluginEnvironment.deletePluginEnvironment(name);
                    } else {
                        Logger.debug(TAG, "loadAllPlugin: %s", setting);
                        // The APK path comes from the stored setting, not from the directory, so
                        // the file may live outside the host directory.
                        packageMap.put(name, new File(setting.apkFile));
                    }
                }
            }
        }

        Logger.debug(TAG, "loadAllPlugin, search apk cost %d ms", System.currentTimeMillis() - startTime);
        long parseStart = System.currentTimeMillis();
        for (String packageName : packageMap.keySet()) {
            File apkFile = packageMap.get(packageName);
            long docStart = System.currentTimeMillis();
            // The uid comes from UidRegistry, already initialized by the init thread, and is
            // handed to the parser so the parsed plugin carries it.
            int uid = UidRegistry.INSTANCE.getUid(packageName);
            try {
                PluginPackage p = pluginRegistry.parsePlugin(context, apkFile, true, uid);
                pluginRegistry.addPlugin(packageName, p);
            } catch (Throwable e) {
                Logger.error(TAG, "loadAllPlugin, parse apk exception: " + apkFile, e);
            } finally {
                Logger.debug(TAG, "loadAllPlugin, parse [%s (%d)] cost %d ms",
                        apkFile, uid, System.currentTimeMillis() - docStart);
            }
        }
        Logger.debug(TAG, "loadAllPlugin, parse all apk cost %d ms", System.currentTimeMillis() - parseStart);
    }

    /**
     * Three passes bring the registry, the database and the host directory into agreement. In
     * order, they remove registry entries whose APK file is missing, database records with no
     * registry entry, and host subdirectories with no registry entry.
     */
    void removeInvalidPackages() {
        // Names are collected first and deleted afterwards, so the registry is not changed while
        // its names are being iterated.
        List<String> deletePackages = new ArrayList<>();
        for (String packageName : pluginRegistry.getPackageNames()) {
            PluginPackage plugin = pluginRegistry.getPlugin(packageName);
            File apkFile = plugin.getApkFile();
            if (apkFile == null || !apkFile.exists()) {
                deletePackages.add(packageName);
            }
        }
        for (String packageName : deletePackages) {
            Logger.debug(TAG, "remove invalid package (invalid apk): %s", packageName);
            // deletePackage removes the database record even when the registry has no entry, which
            // is what the second pass relies on.
            deletePackage(packageName, 0);
        }

        // Catches packages whose setting exists but whose APK failed to parse in loadAllPlugins or
        // was never loaded. Records removed by the first pass no longer appear here.
        for (String packageName : InstalledPackageManager.getInstance(context).getPackageNames()) {
            if (!pluginRegistry.hasPlugin(packageName)) {
                Logger.debug(TAG, "remove invalid package (invalid db record): %s", packageName);
                deletePackage(packageName, 0);
            }
        }

        // Every directory left whose name has no registry entry is deleted with its contents,
        // including any left behind by the packages removed above.
        File[] plugins = PluginEnvironment.getHostDir().listFiles();
        if (plugins != null) {
            for (File file : plugins) {
                if (file.isDirectory()) {
                    String name = file.getName();
                    if (!pluginRegistry.hasPlugin(name)) {
                        Logger.debug(TAG, "remove invalid package (delete): %s", name);
                        FileUtils.deleteRecursively(file.getPath());
                    }
                }
            }
        }
    }

    /**
     * Returns null for the host package itself, for unknown packages and when the plugin lookup
     * throws. When GET_SIGNATURES is requested and the plugin's PackageInfo has no signatures,
     * they are taken from pluginRegistry.getSignatures.
     */
    @Override
    public PackageInfo getPackageInfo(String packageName, int flags) {
        try {
            if (!TextUtils.equals(packageName, context.getPackageName())) {
                PluginPackage plugin = pluginRegistry.getPlugin(packageName);
                if (plugin != null) {
                    PackageInfo packageInfo = plugin.getPackageInfo(flags);
                    if (packageInfo != null && (flags & PackageManager.GET_SIGNATURES) != 0)  {
                        if (packageInfo.signatures == null) {
                            packageInfo.signatures = pluginRegistry.getSignatures(packageName);
                        }
                    }
                    return packageInfo;
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "getPackageInfo exception", e);
        }
        return null;
    }

    /**
     * True only if the registry holds a parsed entry. A package still queued for install, or whose
     * APK failed to parse, reports false.
     */
    @Override
    public boolean isInstalled(String packageName) {
        return pluginRegistry.hasPlugin(packageName);
    }

    /**
     * This lookup and the three component lookups below pick the plugin by the component's package
     * name. Each returns null for an unknown package or on any exception.
     */
    @Override
    public ActivityInfo getActivityInfo(ComponentName component, int flags) {
        try {
            PluginPackage plugin = pluginRegistry.getPlugin(component.getPackageName());
            if (plugin != null) {
                return plugin.getActivityInfo(component, flags);
            }
        } catch (Exception e) {
            Logger.error(TAG, "getActivityInfo exception", e);
        }
        return null;
    }

    @Override
    public ActivityInfo getReceiverInfo(ComponentName component, int flags) {
        try {
            PluginPackage plugin = pluginRegistry.getPlugin(component.getPackageName());
            if (plugin != null) {
                return plugin.getReceiverInfo(component, flags);
            }
        } catch (Exception e) {
            Logger.error(TAG, "getReceiverInfo exception", e);
        }
        return null;
    }

    @Override
    public ServiceInfo getServiceInfoForComponent(ComponentName component, int flags) {
        try {
            PluginPackage plugin = pluginRegistry.getPlugin(component.getPackageName());
            if (plugin != null) {
                return plugin.getServiceInfo(component, flags);
            }
        } catch (Exception e) {
            Logger.error(TAG, "getServiceInfo exception", e);
        }
        return null;
    }

    @Override
    public ProviderInfo getProviderInfo(ComponentName component, int flags) {
        try {
            PluginPackage plugin = pluginRegistry.getPlugin(component.getPackageName());
            if (plugin != null) {
                return plugin.getProviderInfo(component, flags);
            }
        } catch (Exception e) {
            Logger.error(TAG, "getProviderInfo exception", e);
        }
        return null;
    }

    /**
     * Without an explicit component, the first enabled activity among the resolved candidates
     * wins. If none is enabled, the first candidate is used even though it is disabled, and an
     * empty list gives null. With a component, only that component is looked up.
     */
    @Override
    public ActivityInfo resolveActivityInfo(Intent intent, int flags) {
        ActivityInfo info = null;
        if (intent.getComponent() == null) {
            List<ResolveInfo> activities = queryIntentActivities(intent, intent.resolveTypeIfNeeded(context.getContentResolver()), flags);
            for (ResolveInfo activity : activities) {
                if (activity != null && activity.activityInfo != null) {
                    if (activity.activityInfo.enabled) {
                        info = activity.activityInfo;
                        break;
                    }
                }
            }
            if (info == null) {
                if (activities.size() > 0) {
                    info = activities.get(0).activityInfo;
                }
            }
        } else {
            ComponentName componentName = intent.getComponent();
            info = getActivityInfo(componentName, flags);
        }
        return info;
    }

    /**
     * Same selection as resolveActivityInfo, applied to services. A named component goes straight
     * to getServiceInfoForComponent.
     */
    @Override
    public ServiceInfo getServiceInfo(Intent intent, int flags) {
        ServiceInfo info = null;
        if (intent.getComponent() == null) {
            List<ResolveInfo> services = queryIntentServices(intent, intent.resolveTypeIfNeeded(context.getContentResolver()), flags);
            for (ResolveInfo service : services) {
                if (service != null && service.serviceInfo != null) {
                    if (service.serviceInfo.enabled) {
                        info = service.serviceInfo;
                        break;
                    }
                }
            }
            if (info == null) {
                if (services.size() > 0)
                    info = services.get(0).serviceInfo;
            }
        } else {
            ComponentName componentName = intent.getComponent();
            return getServiceInfoForComponent(componentName, flags);
        }
        return info;
    }

    @Override
    public InstrumentationInfo getInstrumentationInfo(ComponentName name, int flags) {
        try {
            PluginPackage plugin = pluginRegistry.getPlugin(name.getPackageName());
            if (plugin != null) {
                return plugin.getInstrumentationInfo(name, flags);
            }
        } catch (Exception e) {
            Logger.error(TAG, "getInstrumentationInfo exception", e);
        }
        return null;
    }

    /**
     * Resolution, and the choice among several matches, are delegated to TaskRecord. A null or
     * empty list, or an exception, gives null.
     */
    @Override
    public ResolveInfo resolveIntent(Intent intent, String resolvedType, int flags) {
        try {
            List resolveInfoList = TaskRecord.queryAllIntents(context, intent, resolvedType, flags);
            if (resolveInfoList != null && resolveInfoList.size() > 0) {
                return TaskRecord.firstResolved(resolveInfoList);
            }
        } catch (Exception e) {
            Logger.error(TAG, "resolveIntent exception", e);
        }
        return null;
    }

    /**
     * Collects, from every plugin, the providers that run in the given process under the given
     * uid. Both must match exactly: a provider in process p with uid 10050 is skipped when uid
     * 10051 is asked. The result is sorted by providerInitOrder.
     */
    @Override
    public List<ProviderInfo> queryProviders(String processName, int uid, int flags) {
        List<ProviderInfo> result = new ArrayList<ProviderInfo>();

        List<PluginPackage> allPlugins = pluginRegistry.getPlugins();
        for (PluginPackage plugin : allPlugins) {
            List<ProviderInfo> pluginProviders = getProviders(plugin, flags);
            for (ProviderInfo info : pluginProviders) {
                if (info.processName.equals(processName) && info.applicationInfo.uid == uid) {
                    result.add(info);
                }
            }
        }

        if (!result.isEmpty()) {
            Collections.sort(result, providerInitOrder);
        }
        return result;
    }

    /**
     * The TaskRecord-backed query methods here return null, not an empty list, when the query
     * throws.
     */
    @Override
    public List<ResolveInfo> queryIntentActivities(Intent intent, String resolvedType, int flags) {
        List<ResolveInfo> resolveInfoList = null;
        try {
            resolveInfoList = TaskRecord.queryActivities(context, intent, resolvedType, flags);
        } catch (Exception e) {
            Logger.error(TAG, "queryIntentActivities exception", e);
        }
        return resolveInfoList;
    }

    /**
     * Receiver matches come from TaskRecord.queryReceivers; an exception is logged and gives null.
     */
    @Override
    public List<ResolveInfo> queryBroadcastReceivers(Intent intent, String resolvedType, int flags) {
        List<ResolveInfo> resolveInfoList = null;
        try {
            resolveInfoList = TaskRecord.queryReceivers(context, intent, resolvedType, flags);
        } catch (Exception e) {
            Logger.error(TAG, "queryIntentReceivers exception", e);
        }
        return resolveInfoList;
    }

    /**
     * Like resolveIntent, but limited to services through TaskRecord.queryServices.
     */
    @Override
    public ResolveInfo resolveService(Intent intent, String resolvedType, int flags) {
        try {
            List resolveInfoList = TaskRecord.queryServices(context, intent, resolvedType, flags);
            if (resolveInfoList != null && resolveInfoList.size() > 0) {
                return TaskRecord.firstResolved(resolveInfoList);
            }
        } catch (Exception e) {
            Logger.error(TAG, "resolveService exception", e);
        }
        return null;
    }

    /**
     * Shares TaskRecord.queryServices with resolveService but returns the whole list rather than
     * one match.
     */
    @Override
    public List<ResolveInfo> queryIntentServices(Intent intent, String resolvedType, int flags) {
        List<ResolveInfo> resolveInfoList = null;
        try {
            resolveInfoList = TaskRecord.queryServices(context, intent, resolvedType, flags);
        } catch (Exception e) {
            Logger.error(TAG, "queryIntentServices exception", e);
        }
        return resolveInfoList;
    }

    /**
     * Provider matches by intent come from TaskRecord.queryProviders; an exception gives null.
     */
    @Override
    public List<ResolveInfo> queryIntentContentProviders(Intent intent, String resolvedType, int flags) {
        List<ResolveInfo> resolveInfoList = null;
        try {
            resolveInfoList = TaskRecord.queryProviders(context, intent, resolvedType, flags);
        } catch (Exception e) {
            Logger.error(TAG, "queryIntentContentProviders exception", e);
        }
        return resolveInfoList;
    }

    /**
     * One PackageInfo per registered plugin, wrapped in a PluginInfo. The host package is not
     * among them.
     */
    @Override
    public PluginInfo<PackageInfo> getInstalledPackages(int flags) {
        return new PluginInfo<>(collectInstalledPackages(flags));
    }

    private List<PackageInfo> collectInstalledPackages(int flags) {
        // One package info per plugin. Any exception gives an empty list rather than a partial
        // one.
        List<PackageInfo> apps;
        try {
            apps = new ArrayList<>();
            List<PluginPackage> pluginInfos = pluginRegistry.getPlugins();
            for (PluginPackage p : pluginInfos) {
                apps.add(p.getPackageInfo(flags));
            }
        } catch (Exception e) {
            Logger.error(TAG, "getInstalledPackages exception", e);
            apps = new ArrayList<>();
        }

        return apps;
    }

    /**
     * Delegates to InstallManager, which tracks packages that are queued but not yet installed.
     */
    @Override
    public List<PackageInfo> getPendingPackages(int flags) {
        return installer.getPendingPackages(flags);
    }

    /**
     * Builds one ApplicationInfo per plugin. On any exception the result is an empty list, not the
     * entries gathered so far.
     */
    @Override
    public PluginInfo<ApplicationInfo> getInstalledApplications(int flags) {
        PluginInfo<ApplicationInfo> pluginInfo;
        try {
            List<ApplicationInfo> apps = new ArrayList<>();
            List<PluginPackage> pluginInfos = pluginRegistry.getPlugins();
            for (PluginPackage p : pluginInfos) {
                apps.add(p.getApplicationInfo(flags));
            }
            pluginInfo = new PluginInfo<>(apps);
        } catch (Exception e) {
            Logger.error(TAG, "getInstalledApplications exception", e);
            ArrayList<ApplicationInfo> empty = new ArrayList<>();
            pluginInfo = new PluginInfo<>(empty);
        }

        return pluginInfo;
    }

    /**
     * Scans plugins in registry order and returns the first permission whose name matches. Flags 0
     * use each plugin's stored list; other flags go through getPermissions and its PackageInfo
     * path.
     */
    @Override
    public PermissionInfo getPermissionInfo(String name, int flags) {
        try {
            for (PluginPackage plugin : pluginRegistry.getPlugins()) {
                for (PermissionInfo info : getPermissions(plugin, flags)) {
                    if (TextUtils.equals(info.name, name)) {
                        return info;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "getPermissionInfo exception", e);
        }
        return null;
    }

    /**
     * Returns null on exception, but an empty list when no permission has the group. A permission
     * is skipped when result.contains already reports it, so the same object seen twice is added
     * only once.
     */
    @Override
    public List<PermissionInfo> queryPermissionsByGroup(String group, int flags) {
        try {
            List<PermissionInfo> result = new ArrayList<>();
            List<PluginPackage> plugins = pluginRegistry.getPlugins();
            for (PluginPackage plugin : plugins) {
                for (PermissionInfo p : getPermissions(plugin, flags)) {
                    if (TextUtils.equals(p.group, group) && !result.contains(p)) {
                        result.add(p);
                    }
                }
            }
            return result;
        } catch (Exception e) {
            Logger.error(TAG, "queryPermissionsByGroup exception", e);
        }
        return null;
    }

    /**
     * The first group with the given name wins. Groups always come from
     * plugin.getPermissionGroups, so flags play no part.
     */
    @Override
    public PermissionGroupInfo getPermissionGroupInfo(String name, int flags) {
        try {
            for (PluginPackage plugin : pluginRegistry.getPlugins()) {
                for (PermissionGroupInfo info : plugin.getPermissionGroups()) {
                    if (TextUtils.equals(info.name, name)) {
                        return info;
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "getPermissionGroupInfo exception", e);
        }
        return null;
    }

    /**
     * Gathers groups from every plugin, skipping any that result.contains already reports. Returns
     * null on exception.
     */
    @Override
    public List<PermissionGroupInfo> getAllPermissionGroups(int flags) {
        try {
            List<PermissionGroupInfo> result = new ArrayList<>();
            List<PluginPackage> plugins = pluginRegistry.getPlugins();
            for (PluginPackage plugin : plugins) {
                for (PermissionGroupInfo p : plugin.getPermissionGroups()) {
                    if (!result.contains(p)) {
                        result.add(p);
                    }
                }
            }
            return result;
        } catch (Exception e) {
            Logger.error(TAG, "getAllPermissionGroups exception", e);
        }
        return null;
    }

    /**
     * Matches the whole authority string first, then each ';'-separated part after trimming: an
     * authority "a.one; a.two" matches "a.two". The first plugin and provider in registry order to
     * match is returned.
     */
    @Override
    public ProviderInfo getProviderInfoByAuthority(String name, int flags) {
        try {
            for (PluginPackage plugin : pluginRegistry.getPlugins()) {
                for (ProviderInfo info : getProviders(plugin, flags)) {
                    if (TextUtils.equals(info.authority, name)) {
                        return info;
                    }
                    String[] providerInfos = info.authority.split(";");
                    for (String pro : providerInfos) {
                        if (pro != null && pro.trim().equals(name)) {
                            return info;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "resolveContentProvider exception", e);
        }
        return null;
    }

    @Override
    public void deleteApplicationCacheFiles(String packageName, PackageDataObserver observer) {
        // The early returns still run the finally block, so the observer always hears back, with
        // false for an empty name or unknown plugin. Only the "cache" subdirectory is deleted
        // before the environment is rebuilt.
        boolean success = false;
        try {
            if (TextUtils.isEmpty(packageName)) {
                return;
            }
            PluginPackage plugin = pluginRegistry.getPlugin(packageName);
            if (plugin == null) {
                return;
            }

            ApplicationInfo info = plugin.getApplicationInfo(0);
            File cachesFile = new File(info.dataDir, "cache");
            String cachesDir = cachesFile.getPath();
            FileUtils.deleteRecursively(cachesDir);
            // Called after the deletion, so the plugin environment is recreated over the cleared
            // directory.
            PluginEnvironment.makePluginEnvironment(packageName);
            success = true;
        } catch (Exception e) {
            Logger.error(TAG, "deleteApplicationCacheFiles exception", e);
        } finally {
            if (observer != null) {
                try {
                    observer.onComplete(packageName, success);
                } catch (Exception e) {
                    Logger.error(TAG, "onRemoveCompleted exception: " + packageName + ", " + success, e);
                }
            }
        }
    }

    @Override
    public void clearApplicationUserData(String packageName, PackageDataObserver observer) {
        // Like deleteApplicationCacheFiles, but wipes the whole data directory; the observer is
        // always notified.
        boolean success = false;
        try {
            if (TextUtils.isEmpty(packageName)) {
                return;
            }
            PluginPackage plugin = pluginRegistry.getPlugin(packageName);
            if (plugin == null) {
                return;
            }

            ApplicationInfo info = plugin.getApplicationInfo(0);
            // Removes the entire dataDir, cache and all other files the plugin wrote included,
            // before makePluginEnvironment runs on the emptied location.
            FileUtils.deleteRecursively(info.dataDir);
            PluginEnvironment.makePluginEnvironment(packageName);
            success = true;
        } catch (Exception e) {
            Logger.error(TAG, "clearApplicationUserData exception", e);
        } finally {
            if (observer != null) {
                try {
                    observer.onComplete(packageName, success);
                } catch (Exception e) {
                    Logger.error(TAG, "onRemoveCompleted exception: " + packageName + ", " + success, e);
                }
            }
        }
    }

    /**
     * Returns null for the host's own name, as getPackageInfo does, and for unknown packages.
     */
    @Override
    public ApplicationInfo getApplicationInfo(String packageName, int flags) {
        ApplicationInfo appInfo = null;
        try {
            if (!TextUtils.equals(packageName, context.getPackageName())) {
                PluginPackage plugin = pluginRegistry.getPlugin(packageName);
                if (plugin != null) {
                    appInfo = plugin.getApplicationInfo(flags);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "getApplicationInfo exception", e);
        }
        return appInfo;
    }

    /**
     * The processName argument is compared with each plugin's package name. Every matching plugin
     * contributes the instrumentation entries of its PackageInfo for the given flags. A plugin
     * whose lookup throws is skipped, and the others still count.
     */
    @Override
    public List<InstrumentationInfo> queryInstrumentations(String processName, int flags) {
        List<InstrumentationInfo> result = new LinkedList<>();
        List<PluginPackage> plugins = pluginRegistry.getPlugins();

        for (PluginPackage plugin : plugins) {
            if (plugin.getPackageName().equals(processName)) {
                try {
                    PackageInfo packageInfo = plugin.getPackageInfo(flags);
                    if (packageInfo.instrumentation != null) {
                        Collections.addAll(result, packageInfo.instrumentation);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "queryInstrumentations exception", e);
                }
            }
        }
        return result;
    }

    /**
     * Blocks the calling thread until the installer calls back. Any result other than 1 from
     * installPackage, such as -1 or -2 from its checks, is returned at once without waiting.
     */
    @Override
    public int installPackageAndWait(String packageName, int flags) {
        InstallResultWaiter callback = new InstallResultWaiter();
        int enqueueResult = installPackage(packageName, flags, callback);

        if (1 == enqueueResult) {
            // block until the installer reports a result
            callback.waitForResult();
            enqueueResult = callback.getResult();
        }
        return enqueueResult;
    }

    /**
     * Reads the archive's PackageInfo through a reflective call to getPackageArchiveInfo, using
     * the path passed as packageName. The result is -2 if the archive cannot be read, and -1 if
     * its package is already a plugin and bit 2 of flags is clear. Otherwise it is whatever
     * enqueueInstall returns. For example, flags 2 on an existing plugin passes the check and is
     * queued. The registry is checked by the archive's package name, not by the path.
     */
    @Override
    public int installPackage(String packageName, int flags, InstallationCallback callback) {
        int result;

        PackageManager pm = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = (PackageInfo) MethodInvoker.invoke(
                    pm, "getPackageArchiveInfo", packageName, 0);
        } catch (Exception e) {
            Logger.error(TAG, "get package exception", e);
        }

        if (info == null) {
            Logger.error(TAG, "installPackage but invalid apk: %s, %d", packageName, flags);
            result = -2;
        } else if (pluginRegistry.hasPlugin(info.packageName) && (flags & 2) == 0) {
            Logger.error(TAG, "installPackage but exists and no replace flag: %s, %d", packageName, flags);
            result = -1;
        } else {
            Logger.debug(TAG, "installPackage: %s, %d", packageName, flags);
            result = installer.enqueueInstall(info.packageName, packageName, flags, callback);
        }
        return result;
    }

    @Override
    public boolean isInstalling(String packageName) {
        return installer.isPending(packageName);
    }

    /**
     * Reports 100 for any package not in the install queue, including packages that were never
     * installed.
     */
    @Override
    public int getInstallProgress(String packageName) {
        return isInstalling(packageName) ? installer.getInstallProgress(packageName) : 100;
    }

    /**
     * The uid is read before pluginRegistry.remove because getPluginUid goes through the registry
     * and would give -1 afterwards. Teardown runs in this order: receivers are unregistered, the
     * process is killed, the registry entry and data are removed, the removal broadcast is sent,
     * and the database record is dropped. Returns 1 when a plugin was removed and -1 when none was
     * registered.
     */
    @Override
    public int deletePackage(String packageName, int flags) {
        int result;
        if (pluginRegistry.hasPlugin(packageName)) {
            int uid = getPluginUid(packageName);
            Logger.debug(TAG, "deletePackage: %s, %d", packageName, uid);
            ReceiverManager.getInstance().unregisterReceivers(packageName);
            ProcessRegistry.INSTANCE.killApplication(packageName);
            pluginRegistry.remove(packageName);
            pluginRegistry.clearPluginData(packageName);

            sendUninstalledBroadcast(packageName, uid);

            InstalledPackageManager.getInstance(context).removePackageInfo(packageName);
            result = 1;
        } else {
            InstalledPackageManager.getInstance(context).removePackageInfo(packageName);
            result = -1;
        }
        return result;
    }

    /**
     * Starts a fresh update pass on the main thread. A running pass is only flagged through cancel
     * and stops before its next package.
     */
    @Override
    public void updatePackages() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (updateTask != null) {
                    updateTask.cancel();
                }
                updateTask = new UpdateTask();
                updateTask.execute();
            }
        });
    }

    /**
     * Returns an empty list, never null, for an unknown package or when the lookup throws.
     */
    @Override
    public List<ActivityInfo> getReceivers(String packageName, int flags) {
        try {
            PluginPackage plugin = pluginRegistry.getPlugin(packageName);
            if (plugin != null) {
                return getReceivers(plugin, flags);
            }
        } catch (Exception e) {
            Logger.error(TAG, "getReceivers exception", e);
        }
        return new ArrayList<>(0);
    }

    /**
     * Returns a copy of the plugin's filters for the activity's component. The result is an empty
     * list when the plugin is unknown, has no filters or the lookup throws.
     */
    @Override
    public List<IntentFilter> getIntentFilters(ActivityInfo activity) {
        List<IntentFilter> intentFilters;
        try {
            PluginPackage plugin = pluginRegistry.getPlugin(activity.packageName);
            if (plugin != null) {
                List<IntentFilter> filters = plugin.getIntentFilters(PackageUtils.toComponentName(activity));
                if (filters != null && filters.size() > 0) {
                    return new ArrayList<>(filters);
                }
            }
            intentFilters = new ArrayList<>(0);

        } catch (Exception e) {
            Logger.error(TAG, "getReceiverIntentFilter exception", e);
            intentFilters = new ArrayList<>(0);
        }
        return intentFilters;
    }

    /**
     * Each package's signatures come from getSignatures, which tries plugins first and then the
     * host. A NameNotFoundException for either name gives SIGNATURE_UNKNOWN_PACKAGE. A match needs
     * equal lengths and equal bytes at every index. So the same two certificates listed in a
     * different order do not match here, while compareSignatures would accept them.
     */
    @Override
    public int checkSignatures(String packageName1, String packageName2) {
        int result;
        PackageManager pm = context.getPackageManager();
        Signature[] sigs1;
        Signature[] sigs2;
        try {
            sigs1 = getSignatures(packageName1, pm);
            sigs2 = getSignatures(packageName2, pm);
        } catch (PackageManager.NameNotFoundException e) {
            return PackageManager.SIGNATURE_UNKNOWN_PACKAGE;
        }

        boolean sig1Valid = (sigs1 != null && sigs1.length > 0);
        boolean sig2Valid = (sigs2 != null && sigs2.length > 0);
        if (!sig1Valid && !sig2Valid) {
            result = PackageManager.SIGNATURE_NEITHER_SIGNED;
        } else if (!sig1Valid) {
            result =  PackageManager.SIGNATURE_FIRST_NOT_SIGNED;
        } else if (!sig2Valid) {
            result = PackageManager.SIGNATURE_SECOND_NOT_SIGNED;
        } else {
            // Checking signatures
            boolean match = false;
            if (sigs1.length == sigs2.length) {
                match = true;
                int i = sigs1.length;
                // Walks from the last index down to 0 and stops at the first pair that differs.
                while (--i >= 0) {
                    Signature sig1 = sigs1[i];
                    Signature sig2 = sigs2[i];
                    if (!Arrays.equals(sig1.toByteArray(), sig2.toByteArray())) {
                        match = false;
                        break;
                    }
                }
            }
            if (match) {
                result = PackageManager.SIGNATURE_MATCH;
            } else {
                result = PackageManager.SIGNATURE_NO_MATCH;
            }
        }
        return result;
    }

    /**
     * Finds a package for each uid among the installed packages from PackageManagerHelper. If
     * several share a uid, the last one in the list is used. A uid with no package yields null
     * signatures, which compareSignatures reports as not signed.
     */
    @Override
    public int checkUidSignatures(int uid1, int uid2) {
        List<PackageInfo> packageInfoList = PackageManagerHelper.getInstance().getInstalledPackages(0);
        PackageInfo packageInfo1 = null;
        PackageInfo packageInfo2 = null;
        for (PackageInfo info : packageInfoList) {
            if (info.applicationInfo.uid == uid1) {
                packageInfo1 = PackageManagerHelper.getInstance().getPackageInfo(info.packageName, PackageManager.GET_SIGNATURES);
            }
            if (info.applicationInfo.uid == uid2) {
                packageInfo2 = PackageManagerHelper.getInstance().getPackageInfo(info.packageName, PackageManager.GET_SIGNATURES);
            }
        }

        return compareSignatures(packageInfo1 == null ? null : packageInfo1.signatures,
                packageInfo2 == null ? null : packageInfo2.signatures);
    }

    /**
     * Looks first for a MAIN activity with CATEGORY_INFO in the package, then falls back to
     * CATEGORY_LAUNCHER. The returned intent copies the query intent, category and package
     * included, replaces its flags with FLAG_ACTIVITY_NEW_TASK and targets the first match. It is
     * null when neither query finds one.
     */
    @Override
    public Intent getLaunchIntent(String packageName) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_INFO);
        intent.setPackage(packageName);
        List<ResolveInfo> resolveInfo = queryIntentActivities(intent, "", 0);
        if (resolveInfo == null || resolveInfo.size() <= 0) {
            intent.removeCategory(Intent.CATEGORY_INFO);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.setPackage(packageName);
            resolveInfo = queryIntentActivities(intent, "", 0);
        }

        Intent result = null;
        if (resolveInfo != null && resolveInfo.size() > 0) {
            result = new Intent(intent);
            result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            result.setClassName(
                    resolveInfo.get(0).activityInfo.packageName,
                    resolveInfo.get(0).activityInfo.name);
        }
        return result;
    }

    /**
     * Counts plugins not listed in gmsPackages. If iteration throws, the count reached so far is
     * returned.
     */
    @Override
    public int getInstalledCount() {
        int count = 0;
        try {
            List<PluginPackage> plugins = pluginRegistry.getPlugins();
            for (PluginPackage p : plugins) {
                if (!gmsPackages.contains(p.getPackageName())) {
                    count += 1;
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "getInstalledApplications exception", e);
        }

        return count;
    }

    /**
     * Returns -1 when the package has no registry entry.
     */
    @Override
    public int getPluginUid(String packageName) {
        return isInstalled(packageName) ? pluginRegistry.getPlugin(packageName).getUid() : -1;
    }

    /**
     * Joins the name UidRegistry holds for the uid with the uid itself: name p with uid 10050
     * gives "p:10050". An unknown uid gives null.
     */
    @Override
    public String getPluginPackageName(int uid) {
        String packageName = UidRegistry.INSTANCE.getName(uid);
        return packageName != null ? packageName + ":" + uid : null;
    }

    /**
     * Returns true when the stored setting has dex2oat set, or when the host package manager knows
     * the package; in both cases nothing is installed. Otherwise it returns false and, if enabled
     * is true and no install is pending, queues one through postInstall. A package with no setting
     * gives false with no other action.
     */
    @Override
    public boolean setPluginEnabled(String pluginPackageName, boolean enabled) {
        boolean result = false;

        InstalledPackageManager.PackageSetting packageSetting =
                InstalledPackageManager.getInstance(context).getPackageSetting(pluginPackageName);
        if (packageSetting != null) {
            if (packageSetting.dex2oat) {
                result = true;
            } else {
                PackageManager pm = PackageManagerHelper.getInstance().getHostPackageManager();
                try {
                    PackageInfo packageInfo = pm.getPackageInfo(pluginPackageName, 0);
                    if (packageInfo != null) {
                        return true;
                    }
                } catch (PackageManager.NameNotFoundException ignored) {
                }

                if (enabled && !isInstalling(pluginPackageName)) {
                    installer.postInstall(pluginPackageName);
                }
            }
        }
        return result;
    }

    /**
     * Queues postInstall for every package that InstalledPackageManager lists as pending.
     */
    @Override
    public void reinstallPendingPackages() {
        Logger.debug(TAG, "checkIfNeededReinstallPackage");
        for (String pending : InstalledPackageManager.getInstance(context).getPendingPackages()) {
            Logger.debug(TAG, "package %s was removed. Trigger reinstall process", pending);
            installer.postInstall(pending);
        }
    }

    /**
     * The state is stored in InstalledPackageManager and applied to the plugin before any side
     * effect. Only ENABLED and DEFAULT count as enabled; any other state finishes a running
     * activity and stops a running service of that name. Receivers are switched on or off either
     * way. Each component kind is looked up separately, so one name can trigger several of these
     * steps. For unknown packages the call is only logged.
     */
    @Override
    public void setComponentEnabledSetting(ComponentName componentName, int state, int flags) {
        String packageName = componentName.getPackageName();
        PluginPackage plugin = pluginRegistry.getPlugin(packageName);

        if (plugin != null) {
            Logger.debug(TAG, "setComponentEnabledSetting: %s, %d, %d", componentName, state, flags);
            InstalledPackageManager.getInstance(context).setComponentState(componentName, state);

            plugin.setComponentEnabled(componentName, state);

            boolean enabled = state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    || state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;

            ActivityInfo activityInfo = getActivityInfo(componentName, 0);
            if (activityInfo != null && !enabled) {
                PluginActivityManager.getInstance().finishActivityIfRunning(componentName);
            }

            ActivityInfo receiverInfo = getReceiverInfo(componentName, 0);
            if (receiverInfo != null) {
                if (enabled) {
                    ReceiverManager.getInstance().enableReceiver(componentName);
                } else {
                    ReceiverManager.getInstance().disableReceiver(componentName);
                }
            }

            ServiceInfo serviceInfo = getServiceInfoForComponent(componentName, 0);
            if (serviceInfo != null && !enabled) {
                PluginActivityManager.getInstance().stopServiceIfRunning(componentName);
            }

        } else {
            Logger.debug(TAG, "setComponentEnabledSetting but not plugin: %s, %d, %d", componentName, state, flags);
        }
    }

    /**
     * Has three cases. With no setting, a non-system package gives DISABLED, while a system
     * package asks the host package manager. A plugin returns the stored state for its class name,
     * or DEFAULT when none was stored.
     */
    @SuppressWarnings("ConstantConditions")
    @Override
    public int getComponentState(ComponentName componentName) {
        int state;

        String packageName = componentName.getPackageName();
        String componentClass = componentName.getClassName();

        InstalledPackageManager.PackageSetting packageSetting =
                InstalledPackageManager.getInstance(context).getPackageSetting(packageName);
        if (packageSetting == null) {
            if (!FileUtils.isSystemPackage(context, packageName)) {
                state = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
                Logger.debug(TAG, "getComponentEnabledSetting (unknown): %s (disabled)", componentName);
            } else {
                state = PackageManagerHelper.getInstance().getHostPackageManager().getComponentEnabledSetting(componentName);
                Logger.debug(TAG, "getComponentEnabledSetting (system): %s, %d", componentName, state);
            }

        } else if (packageSetting.componentState.containsKey(componentClass)) {
            // componentState is keyed by the class name alone, not by the full ComponentName.
            state = packageSetting.componentState.get(componentClass);
            Logger.debug(TAG, "getComponentEnabledSetting (plugin): %s (%d)", componentName, state);

        } else {
            state = PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
            Logger.debug(TAG, "getComponentEnabledSetting (plugin): %s (default)", componentName);
        }
        return state;
    }

    /**
     * Grants the permission when a plugin with that uid lists it in PackageInfo.permissions, the
     * permissions the package defines; requested permissions are not consulted. Every other case
     * gives PERMISSION_DENIED.
     */
    @Override
    public int checkUidPermission(String permission, int uid) {
        PluginInfo<PackageInfo> pluginInfo = getInstalledPackages(0);
        List<PackageInfo> packageInfos = pluginInfo.getItems();
        PackageInfo packageInfo;
        for (PackageInfo p : packageInfos) {
            int pUid = p.applicationInfo.uid;
            if (pUid == uid) {
                packageInfo = getInstance().getPackageInfo(p.packageName, PackageManager.GET_PERMISSIONS);
                PermissionInfo[] permissions = packageInfo.permissions;
                if (packageInfo.permissions != null) {
                    for (PermissionInfo permission1 : permissions) {
                        if (permission1.name.equals(permission)) {
                            return PackageManager.PERMISSION_GRANTED;
                        }
                    }
                }
            }
        }
        return PackageManager.PERMISSION_DENIED;
    }

    /**
     * Broadcasts ACTION_PACKAGE_REMOVED with data "package:<name>" and EXTRA_UID, sent through
     * ProcessRegistry with the default ActivityThreadHolder.
     */
    private void sendUninstalledBroadcast(String packageName, int uid) {
        Logger.debug(TAG, "sendUninstalledBroadcast (%s, %d)", packageName, uid);

        String action = Intent.ACTION_PACKAGE_REMOVED;
        Intent intent = new Intent(action);
        intent.setData(Uri.parse("package:" + packageName));
        intent.putExtra(Intent.EXTRA_UID, uid);

        ProcessRegistry.INSTANCE.sendBroadcastAsUser(
                context, intent, ActivityThreadHolder.getDefault());

        // Scans the authenticators again on every uninstall.
        AccountService.getInstance().onPackageRemoved(null);
    }

    /**
     * Tries plugin signatures first. If the name is not a plugin, the host PackageManager is
     * asked, and it throws NameNotFoundException for an unknown package. The result may be null
     * when the package carries no signatures.
     */
    @SuppressLint("PackageManagerGetSignatures")
    private Signature[] getSignatures(String packageName, PackageManager pm)
            throws PackageManager.NameNotFoundException {
        PackageInfo packageInfo = getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        if (packageInfo == null) {
            packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        }
        if (packageInfo == null) {
            throw new PackageManager.NameNotFoundException();
        }
        return packageInfo.signatures;
    }

    /**
     * Compares each plugin with the copy installed on the device, looked up by package name. A
     * plugin missing from the device is marked removedFromSystem but kept. A reinstall from the
     * device's sourceDir is queued when the device version is higher, or, for system packages,
     * when it differs at all. Examples: plugin 5 with device 7 reinstalls; a non-system plugin 5
     * with device 3 is left alone; a system plugin 9 with device 7 reinstalls. Returns the names
     * whose reinstall was attempted, whatever the result.
     */
    private List<String> updatePackages(UpdateTask task) {
        List<String> updatedPackages = new ArrayList<>();
        List<PackageInfo> packageInfos = collectInstalledPackages(0);
        Map<String, PackageInfo> systemPackages = new HashMap<>();
        List<PackageInfo> sysPackages = PackageUtils.getInstalledPackages(
                PackageManagerHelper.getInstance().getHostPackageManager(), 0);
        // An empty device list is treated as a failed query, so no plugin is marked as removed.
        if (sysPackages.size() != 0) {
            for (PackageInfo systemInfo : sysPackages) {
                systemPackages.put(systemInfo.packageName, systemInfo);
            }

            for (PackageInfo packageInfo : packageInfos) {
                // Checked before each package; the names updated so far are returned.
                if (task.interrupted) {
                    Logger.debug(TAG, "update packages task is interrupted");
                    return updatedPackages;
                }
                boolean isSystemApp = FileUtils.isSystemPackage(context, packageInfo.packageName);
                PackageInfo systemInfo = systemPackages.get(packageInfo.packageName);

                if (systemInfo == null) {
                    // the app is removed
                    Logger.debug(TAG, "[%s] is removed", packageInfo.packageName);
                    InstalledPackageManager.getInstance(context).removedFromSystem(packageInfo.packageName);
                    continue;
                }

                if ((isSystemApp && systemInfo.versionCode != packageInfo.versionCode) || (systemInfo.versionCode > packageInfo.versionCode)) {
                    // system app with a changed version, or a newer version installed
                    Logger.debug(TAG, "[%s] is updated, update plugin: %s -> %s (%d -> %d), system=%b",
                            packageInfo.packageName,
                            packageInfo.versionName, systemInfo.versionName,
                            packageInfo.versionCode, systemInfo.versionCode,
                            isSystemApp);

                    // Flag 2 passes installPackage's existing-plugin check. With a null callback,
                    // the result is only logged.
                    int result = installPackage(systemInfo.applicationInfo.sourceDir,
                            2, null);
                    Logger.debug(TAG, "install result [%s]: %s", packageInfo.packageName,
                            ResultCodes.describe(result));
                    updatedPackages.add(packageInfo.packageName);

                } else {
                    Logger.debug(TAG, "[%s] is not changed (%s, %d)",
                            packageInfo.packageName, packageInfo.versionName, packageInfo.versionCode);
                }
            }
        } else {
            Logger.warn(TAG, "fail to get original installed packages");
        }
        return updatedPackages;
    }

    /**
     * Flags 0 return the plugin's stored provider list directly. Other flags go through
     * getPackageInfo with GET_PROVIDERS added. When GET_META_DATA is set, the disabled-components
     * flag for the running SDK is also added, so disabled providers are included. A failure there
     * gives an empty list.
     */
    private List<ProviderInfo> getProviders(PluginPackage plugin, int flags) {
        List<ProviderInfo> result;
        if (flags == 0) {
            result = plugin.getProviders();
        } else {
            if ((flags & PackageManager.GET_META_DATA) != 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    flags |= PackageManager.MATCH_DISABLED_COMPONENTS;
                } else {
                    flags |= PackageManager.GET_DISABLED_COMPONENTS;
                }
            }
            result = new ArrayList<>();
            try {
                PackageInfo packageInfo = plugin.getPackageInfo(flags | PackageManager.GET_PROVIDERS);
                if (packageInfo.providers != null) {
                    Collections.addAll(result, packageInfo.providers);
                }
            } catch (Exception e) {
                Logger.error(TAG, "getProviders exception", e);
            }
        }
        return result;
    }

    /**
     * Flags 0 copy the stored receivers into a new list. Other flags read receivers from
     * PackageInfo with GET_RECEIVERS added, and a failure gives an empty list.
     */
    private List<ActivityInfo> getReceivers(PluginPackage plugin, int flags) {
        ArrayList<ActivityInfo> receivers;
        if (flags == 0) {
            receivers = new ArrayList<>(plugin.getReceivers());
        } else {
            receivers = new ArrayList<>();
            try {
                PackageInfo packageInfo = plugin.getPackageInfo(flags | PackageManager.GET_RECEIVERS);
                if (packageInfo.receivers != null) {
                    Collections.addAll(receivers, packageInfo.receivers);
                }
            } catch (Exception e) {
                Logger.error(TAG, "getReceivers exception", e);
            }
        }
        return receivers;
    }

    /**
     * Same pattern as getReceivers, using GET_PERMISSIONS. Flags 0 return the plugin's own list
     * rather than a copy.
     */
    private List<PermissionInfo> getPermissions(PluginPackage plugin, int flags) {
        List<PermissionInfo> permissions;
        if (flags == 0) {
            permissions = plugin.getPermissions();
        } else {
            permissions = new ArrayList<>();
            try {
                PackageInfo packageInfo = plugin.getPackageInfo(flags | PackageManager.GET_PERMISSIONS);
                if (packageInfo.permissions != null) {
                    Collections.addAll(permissions, packageInfo.permissions);
                }
            } catch (Exception e) {
                Logger.error(TAG, "getPermissions exception", e);
            }
        }
        return permissions;
    }

    /**
     * Null arrays count as unsigned, and different lengths never match. With one signature each,
     * the two are compared with equals. Longer arrays are compared as sets, so order does not
     * matter: [A, B] matches [B, A].
     */
    private int compareSignatures(Signature[] s1, Signature[] s2) {
        int result;
        if (s1 == null) {
            result = ((s2 == null)
                    ? PackageManager.SIGNATURE_NEITHER_SIGNED
                    : PackageManager.SIGNATURE_FIRST_NOT_SIGNED);
        } else if (s2 == null) {
            result = PackageManager.SIGNATURE_SECOND_NOT_SIGNED;
        } else if (s1.length != s2.length) {
            result = PackageManager.SIGNATURE_NO_MATCH;
        } else if (s1.length == 1) {
            result = (s1[0].equals(s2[0]) ? PackageManager.SIGNATURE_MATCH : PackageManager.SIGNATURE_NO_MATCH);
        } else {
            Set<Signature> set1 = new ArraySet<>();
            Collections.addAll(set1, s1);

            Set<Signature> set2 = new ArraySet<>();
            Collections.addAll(set2, s2);
            result = set1.equals(set2) ? PackageManager.SIGNATURE_MATCH : PackageManager.SIGNATURE_NO_MATCH;
        }
        return result;
    }

    /**
     * Turns the asynchronous install callback into a blocking wait for installPackageAndWait.
     * onFinished stores 1 and onError stores the error code, both under lock.
     */
    private class InstallResultWaiter extends InstallationCallback.Stub {
        private final Object lock = new Object();
        /**
         * Kept only when the wait ends, through interruption, before any callback has arrived.
         */
        private int resultCode = -110;
        /** Set with the result, so a result that comes before waitForResult is not missed. */
        private boolean done;

        /**
         * Progress is not tracked for a blocking install.
         */
        @Override
        public void onProgress(String pluginPackageName, int progress) {
        }

        @Override
        public void onFinished(String pluginPackageName) {
            synchronized (lock) {
                resultCode = 1;
                done = true;
                // Wakes the single thread waiting in waitForResult.
                lock.notify();
            }
        }

        @Override
        public void onError(String pluginPackageName, int errorCode) {
            synchronized (lock) {
                resultCode = errorCode;
                done = true;
                lock.notify();
            }
        }

        private void waitForResult() {
            synchronized (lock) {
                try {
                    // Loops on done so that a spurious wakeup does not end the wait early.
                    while (!done) {
                        lock.wait();
                    }
                } catch (InterruptedException e) {
                    Logger.error(TAG, "wait install result exception", e);
                }
            }
        }

        /**
         * Read after waitForResult has taken the lock. The callback's release of that lock makes
         * the stored code visible to this thread.
         */
        private int getResult() {
            return resultCode;
        }
    }

    /**
     * Runs updatePackages(this) off the main thread, while onPreExecute and onPostExecute run on
     * the main thread.
     */
    private class UpdateTask extends AsyncTask<Void, Void, List<String>> {
        /**
         * Checked between packages by updatePackages. onPostExecute clears updateTask so
         * updatePackages() starts afresh.
         */
        private volatile boolean interrupted;

        @Override
        protected List<String> doInBackground(Void... params) {
            return updatePackages(this);
        }

        @Override
        protected void onPreExecute() {
            Logger.debug(TAG, "start updating packages");
        }

        @Override
        protected void onPostExecute(List<String> updatedPackages) {
            Logger.debug(TAG, "finish updating packages, updated packages: " + updatedPackages);
            // Clears the shared reference on the main thread once this pass ends.
            updateTask = null;
        }

        /**
         * Only sets the flag. The pass in progress finishes its current package before it sees it.
         */
        private void cancel() {
            interrupted = true;
        }
    }

}
