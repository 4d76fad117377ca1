/*
 * Wraps one parsed APK with the uid and file paths of its clone and turns the parser's records
 * into the framework's info objects. Every component info passes through info and fill. These copy
 * the parsed info, attach a freshly built ApplicationInfo, resolve the enabled state from
 * componentStates over the manifest value, and drop metadata unless GET_META_DATA is set.
 * getComponents, find, getPackageInfo and the provider and receiver lists all build on that path.
 * componentStates is the only mutable state, and setComponentEnabled may change it while other
 * threads read it.
 */
package com.qihoo.safe.clonemaster.core.install.plugin;

import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageParser;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ServiceInfo;

import com.qihoo.safe.clonemaster.core.core.PluginEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One installed clone: its parsed APK, its uid, and the enabled state of its components. Every info
 * it hands out is a fresh copy that belongs to the clone: the clone's uid, its data directory under
 * Plugin/<pkg>/data and its native libraries under Host/<pkg>/lib.
 */
public class PluginPackage {
    /**
     * These are the kind selectors for components(). Any value other than ACTIVITY, RECEIVER or
     * SERVICE is treated as PROVIDER.
     */
    public static final int ACTIVITY = 0;
    public static final int RECEIVER = 1;
    public static final int SERVICE = 2;
    public static final int PROVIDER = 3;

    /**
     * The parsed manifest model is only read here; every getter copies out of it.
     */
    private final PackageParser.Package pkg;
    private final File apkFile;
    private final int uid;
    /** Component class name to its PackageManager.COMPONENT_ENABLED_STATE_*. */
    private final Map<String, Integer> componentStates = new ConcurrentHashMap<>();

    public PluginPackage(PackageParser.Package pkg, File apkFile, int uid) {
        this.pkg = pkg;
        this.apkFile = apkFile;
        this.uid = uid;
    }

    public File getApkFile() {
        return apkFile;
    }

    public String getPackageName() {
        return pkg.packageName;
    }

    public int getUid() {
        return uid;
    }

    /**
     * Keyed by class name only, so the ComponentName's package is not checked. Any int is stored,
     * and DEFAULT hands the choice back to the manifest.
     */
    public void setComponentEnabled(ComponentName component, int state) {
        componentStates.put(component.getClassName(), state);
    }

    /** Disabled only by an explicit state; DEFAULT keeps the manifest's android:enabled. */
    private boolean isEnabled(ComponentInfo info) {
        Integer state = componentStates.get(info.name);
        // No entry or DEFAULT falls back to the manifest value copied into info. ENABLED gives
        // true, and every other explicit state, such as DISABLED or DISABLED_USER, gives false.
        if (state == null || state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            return info.enabled;
        }
        return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    public ApplicationInfo getApplicationInfo(int flags) {
        // Copying the parsed ApplicationInfo keeps the uid and path changes below out of pkg.
        ApplicationInfo info = new ApplicationInfo(pkg.applicationInfo);
        info.uid = uid;
        // A manifest without android:process runs under the package name, and components then
        // inherit this in fill.
        info.processName = info.processName != null ? info.processName : pkg.packageName;
        info.sourceDir = info.publicSourceDir = apkFile.getPath();
        info.dataDir = PluginEnvironment.getPluginDataDir(pkg.packageName).getPath();
        // Device- and credential-protected storage both point at the one clone data directory.
        info.deviceProtectedDataDir = info.credentialProtectedDataDir = info.dataDir;
        info.nativeLibraryDir = PluginEnvironment.getPluginLibDir(pkg.packageName).getPath();
        info.flags |= ApplicationInfo.FLAG_INSTALLED;
        // Reported enabled whatever the manifest says; per-component state is handled in fill.
        info.enabled = true;
        if ((flags & PackageManager.GET_META_DATA) == 0) {
            info.metaData = null;
        }
        return info;
    }

    /**
     * Each call builds its own ApplicationInfo, so components returned together do not share one
     * object.
     */
    private <T extends ComponentInfo> T fill(T info, int flags) {
        info.applicationInfo = getApplicationInfo(flags);
        info.processName = info.processName != null ? info.processName : info.applicationInfo.processName;
        // isEnabled reads the manifest value still held in info before it is overwritten here.
        info.enabled = isEnabled(info);
        if ((flags & PackageManager.GET_META_DATA) == 0) {
            info.metaData = null;
        }
        return info;
    }

    private List<? extends PackageParser.Component<?>> components(int kind) {
        switch (kind) {
            case ACTIVITY: return pkg.activities;
            case RECEIVER: return pkg.receivers;
            case SERVICE: return pkg.services;
            default: return pkg.providers;
        }
    }

    /**
     * Receivers are PackageParser.Activity too and so come back as ActivityInfo. Anything that is
     * not an activity or a service must be a provider for the cast to hold.
     */
    private ComponentInfo info(PackageParser.Component<?> c, int flags) {
        if (c instanceof PackageParser.Activity) {
            return fill(new ActivityInfo(((PackageParser.Activity) c).info), flags);
        } else if (c instanceof PackageParser.Service) {
            return fill(new ServiceInfo(((PackageParser.Service) c).info), flags);
        }
        return fill(new ProviderInfo(((PackageParser.Provider) c).info), flags);
    }

    /**
     * The components of one kind, with their own intent filters. Disabled ones are left out
     * unless flags hold MATCH_DISABLED_COMPONENTS.
     */
    public List<ComponentInfo> getComponents(int kind, int flags) {
        List<ComponentInfo> result = new ArrayList<>();
        for (PackageParser.Component<?> c : components(kind)) {
            ComponentInfo info = info(c, flags);
            // Example: a receiver disabled through setComponentEnabled is left out with flags 0.
            // It is kept, with enabled false, when MATCH_DISABLED_COMPONENTS is set.
            if (info.enabled || (flags & PackageManager.MATCH_DISABLED_COMPONENTS) != 0) {
                result.add(info);
            }
        }
        return result;
    }

    private ComponentInfo find(int kind, ComponentName component, int flags) {
        for (PackageParser.Component<?> c : components(kind)) {
            // Returns the first component whose class name matches. Unlike getComponents, this
            // returns disabled components too, and null means no component of that kind has the
            // name.
            if (c.className.equals(component.getClassName())) {
                return info(c, flags);
            }
        }
        return null;
    }

    public ActivityInfo getActivityInfo(ComponentName component, int flags) {
        return (ActivityInfo) find(ACTIVITY, component, flags);
    }

    public ActivityInfo getReceiverInfo(ComponentName component, int flags) {
        return (ActivityInfo) find(RECEIVER, component, flags);
    }

    public ServiceInfo getServiceInfo(ComponentName component, int flags) {
        return (ServiceInfo) find(SERVICE, component, flags);
    }

    public ProviderInfo getProviderInfo(ComponentName component, int flags) {
        return (ProviderInfo) find(PROVIDER, component, flags);
    }

    public InstrumentationInfo getInstrumentationInfo(ComponentName component, int flags) {
        for (PackageParser.Instrumentation i : pkg.instrumentation) {
            if (i.className.equals(component.getClassName())) {
                // A plain copy of the parsed info, without the clone's ApplicationInfo, uid or
                // paths.
                return new InstrumentationInfo(i.info);
            }
        }
        return null;
    }

    /** Copies of the component's intent filters, of whichever kind it is; null when unknown. */
    public List<IntentFilter> getIntentFilters(ComponentName component) {
        // Kinds are searched in the order activity, receiver, service, provider. The first
        // component with that class name decides whose filters are returned.
        for (int kind = ACTIVITY; kind <= PROVIDER; kind++) {
            for (PackageParser.Component<?> c : components(kind)) {
                if (c.className.equals(component.getClassName())) {
                    List<IntentFilter> filters = new ArrayList<>();
                    for (IntentFilter filter : c.intents) {
                        filters.add(new IntentFilter(filter));
                    }
                    return filters;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public List<ProviderInfo> getProviders() {
        // The double cast holds because info built a ProviderInfo for every provider.
        // MATCH_DISABLED_COMPONENTS keeps disabled ones, and since GET_META_DATA is absent,
        // metadata is dropped.
        return (List<ProviderInfo>) (List<?>) getComponents(PROVIDER, PackageManager.MATCH_DISABLED_COMPONENTS);
    }

    @SuppressWarnings("unchecked")
    public Collection<ActivityInfo> getReceivers() {
        // Likewise, receivers are ActivityInfo objects, with disabled ones included and metadata
        // dropped.
        return (List<ActivityInfo>) (List<?>) getComponents(RECEIVER, PackageManager.MATCH_DISABLED_COMPONENTS);
    }

    public List<PermissionInfo> getPermissions() {
        List<PermissionInfo> result = new ArrayList<>();
        for (PackageParser.Permission p : pkg.permissions) {
            result.add(new PermissionInfo(p.info));
        }
        return result;
    }

    public List<PermissionGroupInfo> getPermissionGroups() {
        List<PermissionGroupInfo> result = new ArrayList<>();
        for (PackageParser.PermissionGroup g : pkg.permissionGroups) {
            result.add(new PermissionGroupInfo(g.info));
        }
        return result;
    }

    /** PackageInfo as PackageManager.getPackageInfo gives it for these GET_* flags. */
    public PackageInfo getPackageInfo(int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg.packageName;
        info.versionCode = pkg.mVersionCode;
        info.versionName = pkg.mVersionName;
        info.sharedUserId = pkg.mSharedUserId;
        // The same flags reach getApplicationInfo, so GET_META_DATA governs metadata here as in
        // the component lists.
        info.applicationInfo = getApplicationInfo(flags);
        // Both times come from the APK file's modification time, which File.lastModified reports
        // as 0 when the file is gone.
        info.firstInstallTime = info.lastUpdateTime = apkFile.lastModified();
        if ((flags & PackageManager.GET_ACTIVITIES) != 0) {
            // Component arrays obey the same enabled filter as getComponents, so disabled ones
            // appear only with MATCH_DISABLED_COMPONENTS. Fields whose GET_* flag is clear stay
            // null.
            info.activities = getComponents(ACTIVITY, flags).toArray(new ActivityInfo[0]);
        }
        if ((flags & PackageManager.GET_RECEIVERS) != 0) {
            info.receivers = getComponents(RECEIVER, flags).toArray(new ActivityInfo[0]);
        }
        if ((flags & PackageManager.GET_SERVICES) != 0) {
            info.services = getComponents(SERVICE, flags).toArray(new ServiceInfo[0]);
        }
        if ((flags & PackageManager.GET_PROVIDERS) != 0) {
            info.providers = getComponents(PROVIDER, flags).toArray(new ProviderInfo[0]);
        }
        if ((flags & PackageManager.GET_INSTRUMENTATION) != 0) {
            List<InstrumentationInfo> instrumentation = new ArrayList<>();
            for (PackageParser.Instrumentation i : pkg.instrumentation) {
                instrumentation.add(new InstrumentationInfo(i.info));
            }
            info.instrumentation = instrumentation.toArray(new InstrumentationInfo[0]);
        }
        if ((flags & PackageManager.GET_PERMISSIONS) != 0) {
            info.permissions = getPermissions().toArray(new PermissionInfo[0]);
            // requestedPermissions are the names from the manifest as they stand. permissions
            // holds only the ones the clone declares itself.
            info.requestedPermissions = pkg.requestedPermissions.toArray(new String[0]);
        }
        return info;
    }
}
