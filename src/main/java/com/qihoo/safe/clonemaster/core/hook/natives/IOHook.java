/*
 * Installs native I/O and method hooks in the current process and answers the callbacks they make
 * back into Java. One of three start methods runs once per process on the main thread. It fills
 * the shared sParameters with plugin, service or dex-opt data, then registers dex-override,
 * redirect and read-only rules before starting the native uniformer and method hooks. Later
 * callbacks such as onGetCallingUid, onOpenDexFileNative and onFstatat read sParameters and
 * sDexOverrideMap to choose their answers. Each native call is wrapped so that a library that
 * failed to load only logs, and getRedirectedPath then falls back to the Java copy of the rules.
 */
package com.qihoo.safe.clonemaster.core.hook.natives;

import android.content.pm.ApplicationInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;

import com.qihoo.safe.clonemaster.core.DebugFlags;
import com.qihoo.safe.clonemaster.core.activity.PluginActivityManager;
import com.qihoo.safe.clonemaster.core.activity.ProcessRegistry;
import com.qihoo.safe.clonemaster.core.broadcast.BroadcastRedirector;
import com.qihoo.safe.clonemaster.core.broadcast.FileUtils;
import com.qihoo.safe.clonemaster.core.broadcast.InstalledPackageManager;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.core.ActivityThreadHolder;
import com.qihoo.safe.clonemaster.core.core.PluginEnvironment;
import com.qihoo.safe.clonemaster.core.install.PackageManagerHelper;
import com.qihoo.safe.clonemaster.core.intercept.InterceptorRegistry;

import java.io.File;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class IOHook {
    private static final String TAG = IOHook.class.getSimpleName();
    /**
     * Guards sHooked and sParameters in the three start methods, so only the first start call in a
     * process takes effect.
     */
    private static final Object sLock = new Object();
    /**
     * Keys are canonical apk paths and values are dex output paths. Both writers and the
     * onOpenDexFileNative reader lock on this map.
     */
    private static final Map<String, String> sDexOverrideMap = new HashMap<>();
    /**
     * Set only by a start method. Until one has run, callbacks that dereference it, such as
     * getOriginalUid and onKillProcess, have nothing to read.
     */
    private static HookParameters sParameters;
    private static boolean sHooked;
    /** Redirect rules as given to the library, longest first; they answer getRedirectedPath without it. */
    private static final java.util.Map<String, String> sRules = new java.util.TreeMap<>(java.util.Collections.<String>reverseOrder());

    static {
        // Runs when the class loads, so the library and NativeMethods are prepared before any
        // start method or callback can use them.
        loadLibrary();
    }

    public static void startDexOverride(String packageName) {
        synchronized (sDexOverrideMap) {
            // Excluded packages get no entry, so their dex opens keep the output path the runtime
            // chose.
            if (!FileUtils.isExcludedPackage(PackageManagerHelper.getInstance().getContext(), packageName)) {
                // Map the package's canonical apk path to its dex output path.
                try {
                    // The canonical form is used because onOpenDexFileNative also canonicalizes
                    // before its lookup, so symlinked or relative apk paths still match.
                    String apkCanonical = PluginEnvironment.getBaseApkFile(packageName).getCanonicalPath();
                    String outPath = PluginEnvironment.getDexFile(packageName).getPath();
                    Logger.info(TAG, "dexOverride (%s): %s -> %s", packageName, apkCanonical, outPath);
                    sDexOverrideMap.put(apkCanonical, outPath);
                } catch (Exception e) {
                    Logger.error(TAG, "startDexOverride exception", e);
                }
            }
        }
    }

    private static void startDexOverride() {
        synchronized (sDexOverrideMap) {
            Logger.info(TAG, "start startDexOverride");
            // Fills the override map for every installed application, holding the lock for the
            // whole pass so a concurrent dex open sees either none or all of it.
            List<ApplicationInfo> apps = PackageManagerHelper.getInstance().getInstalledApplications(0);
            for (ApplicationInfo app : apps) {
                startDexOverride(app.packageName);
            }
            Logger.info(TAG, "finish startDexOverride");
        }
    }

    public static String getRedirectedPath(String path) {
        try {
            // An exception here, typically from an unloaded library, leaves path unchanged and
            // switches to the Java rules below.
            path = nativeGetRedirectedPath(path);
        } catch (Throwable e) {
            // without the library, the rules kept on the Java side answer
            synchronized (sRules) {
                // Reverse key order puts a longer key before any key that is its prefix, since
                // "/a/b/" sorts after "/a/". The more specific rule therefore wins.
                for (java.util.Map.Entry<String, String> rule : sRules.entrySet()) {
                    String orig = rule.getKey();
                    // The second test matches a directory named without its trailing slash. For
                    // example, "/data/data/p" matches the rule "/data/data/p/".
                    if (path.startsWith(orig) || (path + "/").equals(orig)) {
                        // For path "/data/data/p/f" and rule "/data/data/p/" to "/n/", the suffix
                        // "f" is kept, giving "/n/f". For "/data/data/p", min caps the cut at the
                        // path length, giving "/n/".
                        return rule.getValue() + path.substring(Math.min(path.length(), orig.length()));
                    }
                }
            }
        }
        return path;
    }

    public static int getOriginalUid() {
        // Only valid after startForSVR, which is the only start method that sets service
        // parameters.
        if (!sParameters.hasService()) {
            throw new RuntimeException("SVR only");
        }
        return sParameters.service.originalUid;
    }

    private static String restoreRedirectedPath(String path) {
        try {
            path = nativeRestoreRedirectedPath(path);
        } catch (Throwable e) {
            Logger.error(TAG, "restoreRedirectedPath exception", e);
        }
        return path;
    }

    private static void redirectDirectory(String origPath, String newPath) {
        // A trailing slash is forced on both sides so that the prefix "/data/data/p/" cannot match
        // a sibling such as "/data/data/p2".
        if (!origPath.endsWith("/")) {
            origPath = origPath + "/";
        }
        if (!newPath.endsWith("/")) {
            newPath = newPath + "/";
        }
        synchronized (sRules) {
            // The rule is stored before the native call, so getRedirectedPath can still use it if
            // nativeRedirect throws.
            sRules.put(origPath, newPath);
        }
        try {
            nativeRedirect(origPath, newPath);
        } catch (Throwable e) {
            Logger.error(TAG, "redirectDirectory exception", e);
        }
    }

    private static void redirectFile(String origPath, String newPath) {
        // Unlike redirectDirectory, one trailing slash is stripped from each path so the rule
        // names the file itself.
        if (origPath.endsWith("/")) {
            origPath = origPath.substring(0, origPath.length() - 1);
        }
        if (newPath.endsWith("/")) {
            newPath = newPath.substring(0, newPath.length() - 1);
        }
        synchronized (sRules) {
            sRules.put(origPath, newPath);
        }
        try {
            nativeRedirect(origPath, newPath);
        } catch (Throwable e) {
            Logger.error(TAG, "redirectFile exception", e);
        }
    }

    private static void readOnly(String path) {
        try {
            Logger.info(TAG, "readOnly: %s", path);
            nativeReadOnly(path);
        } catch (Throwable e) {
            Logger.error(TAG, "readOnly exception", e);
        }
    }

    public static void notDelete(String path) {
        try {
            Logger.info(TAG, "notDelete: %s", path);
            nativeNotDelete(path);
        } catch (Throwable e) {
            Logger.error(TAG, "notDelete exception", e);
        }
    }

    public static void addFstatatHookPath(String path) {
        try {
            Logger.info(TAG, "addFstatatHookPath: %s", path);
            nativeAddFstatatHook(path);
        } catch (Throwable e) {
            Logger.error(TAG, "addFstatatHookPath exception", e);
        }
    }

    public static void addFaccessatHookPath(String path) {
        try {
            Logger.info(TAG, "addFaccessatHookPath: %s", path);
            nativeAddFaccessatHook(path);
        } catch (Throwable e) {
            Logger.error(TAG, "addFaccessatHookPath exception", e);
        }
    }

    public static void addOpenatHookPath(String path) {
        try {
            Logger.info(TAG, "addOpenatHookPath: %s", path);
            nativeAddOpenatHook(path);
        } catch (Throwable e) {
            Logger.error(TAG, "addOpenatHookPath exception", e);
        }
    }

    private static void startIOUniformer(boolean isMainProcess) {
        try {
            Logger.info(TAG, "start startIOUniformer");
            // Passes the API level and whether this is the main process.
            nativeStartIOUniformer(Build.VERSION.SDK_INT, isMainProcess);
            Logger.info(TAG, "finish startIOUniformer");
        } catch (Throwable e) {
            Logger.error(TAG, "nativeStartIOUniformer exception", e);
        }
    }

    /**
     * Dalvik mode replaces only openDexFile. Otherwise getCallingUid and sendSignal are hooked too. The
     * array length is passed as the method count.
     */
    private static void hookNative(boolean isDalvikMode) {
        Logger.info(TAG, "start hookNative");
        Method[] replaceItems;
        if (isDalvikMode) {
            replaceItems = new Method[]{NativeMethods.openDexFileMethod};
        } else {
            replaceItems = new Method[]{NativeMethods.openDexFileMethod, NativeMethods.getCallingUidMethod,
                    NativeMethods.sendSignalMethod};
        }
        try {
            nativeHookNative(replaceItems, replaceItems.length,
                    PackageManagerHelper.getInstance().getContext().getPackageName(), isArt(), Build.VERSION.SDK_INT,
                    NativeMethods.hookMode);
        } catch (Throwable e) {
            Logger.error(TAG, "hookNative exception", e);
        }
        Logger.info(TAG, "finish hookNative");
    }

    public static void onKillProcess(int pid, int signal) {
        if (sParameters.hasPlugin()) {
            // Only a signal aimed at this plugin process's own pid unregisters its receivers.
            // Signals to other pids, or any signal outside plugin mode, are ignored.
            if (pid == sParameters.plugin.myPid) {
                Logger.info(TAG, "onKillProcess: pid=" + pid + "/" + sParameters.plugin.myPid
                        + ", signal=" + signal, new Throwable());
                BroadcastRedirector.unregisterAllReceiver();
            }
        }
    }

    /**
     * Maps the uid reported for a binder caller to a virtual uid. In plugin mode the caller's pid
     * picks the answer: pid 0 or this process gives plugin.vuid, the host gives SYSTEM_UID (1000),
     * and other pids are looked up in ProcessRegistry. An unknown pid is logged and keeps
     * originalUid. In service mode this process gives service.originalUid and others use
     * PluginActivityManager. In dex-opt mode the input is returned unchanged.
     */
    public static int onGetCallingUid(int originalUid) {
        int pluginUid = originalUid;
        int callingPid = Binder.getCallingPid();
        if (sParameters.hasPlugin()) {
            if (callingPid == 0 || callingPid == sParameters.plugin.myPid) {
                pluginUid = sParameters.plugin.vuid;
            } else if (callingPid == sParameters.plugin.hostPid) {
                pluginUid = android.os.Process.SYSTEM_UID;
            } else {
                int vuid = ProcessRegistry.INSTANCE.getVUidByPid(callingPid);
                if (vuid != -1) {
                    pluginUid = vuid;
                } else {
                    Logger.error(TAG, "unknown calling process: %d, %d", callingPid, originalUid);
                }
            }
        } else if (sParameters.hasService()) {
            if (callingPid == 0 || callingPid == sParameters.service.myPid) {
                pluginUid = sParameters.service.originalUid;
            } else {
                int vuid = PluginActivityManager.getInstance().getVUidByPid(callingPid);
                if (vuid != -1) {
                    pluginUid = vuid;
                }
            }
        }

        return pluginUid;
    }

    /**
     * dexPathCookie is modified in place. Element 0 is the apk path and element 1 is the dex
     * output path, which is replaced when a rule applies.
     */
    public static void onOpenDexFileNative(String[] dexPathCookie) {
        synchronized (sDexOverrideMap) {
            try {
                String apkCanonical = new File(dexPathCookie[0]).getCanonicalPath();
                String origPath = dexPathCookie[1];
                String overridePath = sDexOverrideMap.get(apkCanonical);
                if (overridePath != null) {
                    Logger.info(TAG, "onOpenDexFileNative: %s -> %s (%s)", origPath, overridePath, apkCanonical);
                    dexPathCookie[1] = overridePath;
                } else if (apkCanonical.contains("com.google.android.gms/data/app_chimera")) {
                    // GMS chimera modules: use the .dex file next to the .apk.
                    dexPathCookie[1] = dexPathCookie[0].replace(".apk", ".dex");
                    Logger.info(TAG, "onOpenDexFileNative (chimera): %s -> %s (%s)", origPath, dexPathCookie[1], apkCanonical);
                }
            } catch (Exception e) {
                Logger.error(TAG, "onOpenDexFileNative exception", e);
            }
        }
    }

    public static int onFstatat(String path) {
        // In plugin mode the decision is delegated to InterceptorRegistry. In the other modes the
        // fixed value 1 is returned. onFaccessat and onOpenat below follow the same pattern.
        if (sParameters.hasPlugin()) {
            return InterceptorRegistry.getInstance().checkFstatat(path);
        } else {
            return 1;
        }
    }

    public static int onFaccessat(String path) {
        if (sParameters.hasPlugin()) {
            return InterceptorRegistry.getInstance().checkFaccessat(path);
        } else {
            return 1;
        }
    }

    public static int onOpenat(String path) {
        if (sParameters.hasPlugin()) {
            return InterceptorRegistry.getInstance().checkOpenat(path);
        } else {
            return 1;
        }
    }

    public static void start(Set<String> packageNames, int vpid, int vuid) {
        // The main thread is required by this method and by both other start methods. Calling from
        // another thread throws before any state changes.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("must run on main thread");
        }

        synchronized (sLock) {
            if (sHooked) {
                Logger.warn(TAG, "start but already started: %s, %s", packageNames, sParameters);
                return;
            }
            // sHooked is set before any setup step, so a failing step never allows a second start
            // attempt.
            sHooked = true;
            sParameters = new HookParameters();
            sParameters.plugin = new HookParameters.PluginParameters();
            sParameters.plugin.vpid = vpid;
            sParameters.plugin.vuid = vuid;
            // hostPid is recorded here because onGetCallingUid compares callers against it to
            // report SYSTEM_UID.
            sParameters.plugin.hostPid = ProcessRegistry.INSTANCE.getHostPid();
            Logger.info(TAG, "start: %s, %s", packageNames, sParameters);

            // The tag embeds the virtual pid as two digits. For example, vpid 3 gives
            // "P03.Native".
            setNativeLogTag(String.format(Locale.getDefault(), "P%02d.Native", sParameters.plugin.vpid));

            // The dex overrides and per-package redirects are registered before the uniformer and
            // the hooks start.
            startDexOverride();
            for (String packageName : packageNames) {
                redirectPackage(packageName);
            }
            // The host directory is marked read-only for this plugin process.
            readOnly(PluginEnvironment.getHostDir().getPath());
            // The registry is initialized here because onFstatat, onFaccessat and onOpenat call
            // InterceptorRegistry.getInstance() once the native hooks are running.
            InterceptorRegistry.initWithPackages(packageNames);
            InterceptorRegistry.getInstance().onIoHookStart();
            startIOUniformer(true);
            hookNative(false);
            Logger.info(TAG, "finish start: %s", packageNames);
        }
    }

    public static void startForDexOpt(String packageName) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("must run on main thread");
        }

        synchronized (sLock) {
            if (sHooked) {
                Logger.warn(TAG, "start but already started (DexOpt): %s", packageName);
                return;
            }
            sHooked = true;
            sParameters = new HookParameters();
            sParameters.dexOpt = new HookParameters.CommonParameters();
            Logger.info(TAG, "start (DexOpt): %s", packageName);

            setNativeLogTag("D.Native");

            // Only the single package being optimized gets a dex override. No directory redirects
            // are set up, and the uniformer runs with isMainProcess false.
            startDexOverride(packageName);
            startIOUniformer(false);
            hookNative(true);
            Logger.info(TAG, "finish start (DexOpt): %s", packageName);
        }
    }

    public static void startForSVR() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new RuntimeException("must run on main thread");
        }

        synchronized (sLock) {
            if (sHooked) {
                Logger.warn(TAG, "start but already started (SVR)");
                return;
            }
            sHooked = true;
            sParameters = new HookParameters();
            sParameters.service = new HookParameters.ServiceParameters();
            // Records the real uid of this process. onGetCallingUid and getOriginalUid report it
            // for calls made from this process itself.
            sParameters.service.originalUid = android.os.Process.myUid();
            Logger.info(TAG, "start (SVR): %s", sParameters);

            setNativeLogTag("S.Native");

            // Service mode registers overrides for all installed apps and hooks only openDexFile.
            // It starts neither the uniformer nor any redirects.
            startDexOverride();
            hookNative(true);
            Logger.info(TAG, "finish start (SVR)");
        }
    }

    public static void addPackage(String packageName) {
        // Rules added after start take effect through the same native redirect calls. No
        // main-thread or start check is made here.
        redirectPackage(packageName);
    }

    private static void loadLibrary() {
        Logger.info(TAG, "loadLibrary");
        try {
            // A load failure is only logged. NativeMethods.init still runs, and later native calls
            // throw, which each wrapper catches.
            System.loadLibrary("nativehook");
        } catch (Throwable e) {
            Logger.error(TAG, "load library exception", e);
        }
        NativeMethods.init();
    }

    private static boolean isArt() {
        // The vm version property starts with "2" under ART and with "1" under Dalvik.
        if (System.getProperty("java.vm.version").startsWith("2")) {
            return true;
        } else {
            return false;
        }
    }

    private static void redirectPackage(String packageName) {
        redirectDataDir(packageName);
        redirectUserDir(packageName);
        InstalledPackageManager.PackageSetting ps = InstalledPackageManager.getInstance(PackageManagerHelper.getInstance().getContext()).getPackageSetting(packageName);
        // Native library dirs are redirected only for apks that are not from the system image. A
        // null setting skips them too.
        if (ps != null && !ps.apkFromSystem) {
            redirectNativeLibDir(packageName);
        }

        // External Android dirs are redirected only while external storage is mounted at the time
        // of the call.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            redirectExternalAndroidDir(packageName);
        }
    }

    private static void redirectDataDir(String packageName) {
        String origPath = Environment.getDataDirectory() + "/data/" + packageName;
        String newPath = PluginEnvironment.getPluginDataDir(packageName).getPath();
        try {
            redirectDirectory(origPath, newPath);
            Logger.info(TAG, "redirectDataDir: %s -> %s", origPath, newPath);
        } catch (Throwable e) {
            Logger.error(TAG, "redirectDataDir (" + packageName + ") exception", e);
        }
    }

    private static void redirectUserDir(String packageName) {
        // Both paths use user 0 and map onto the same plugin data dir as /data/data.
        String origPath = Environment.getDataDirectory() + "/user/0/" + packageName;
        String origPathSe = Environment.getDataDirectory() + "/user_de/0/" + packageName;
        String newPath = PluginEnvironment.getPluginDataDir(packageName).getPath();
        try {
            redirectDirectory(origPath, newPath);
            Logger.info(TAG, "redirectUserDir: %s -> %s", origPath, newPath);
            // From API 24 the device-encrypted user_de path is redirected too, so both storage
            // areas share one plugin directory.
            if (Build.VERSION.SDK_INT >= 24) {
                redirectDirectory(origPathSe, newPath);
                Logger.info(TAG, "redirectUserDir: %s -> %s", origPathSe, newPath);
            }
        } catch (Throwable e) {
            Logger.error(TAG, "redirectUserDir (" + packageName + ") exception", e);
        }
    }

    private static void redirectNativeLibDir(String packageName) {
        // The user handle from ActivityThreadHolder selects both the shared user lib dir and the
        // /data/user path below.
        int userHandler = ActivityThreadHolder.getDefault();
        String data = Environment.getDataDirectory().getPath();
        String newPath = PluginEnvironment.getPluginLibDir(packageName).getAbsolutePath();
        String newPathSeInternal = PluginEnvironment.getUserLibDir(userHandler).getAbsolutePath();
        String oldDataDataPath = data + "/data/" + packageName + "/lib/";
        String oldDataUserPath = Environment.getDataDirectory() + "/user/" + userHandler + "/" + packageName + "/lib/";

        // Three sources are mapped onto the plugin lib dir: the user lib dir, the /data/data lib
        // dir and the /data/user lib dir. Unlike the other redirect helpers, this one has no try
        // block.
        redirectDirectory(newPathSeInternal, newPath);
        Logger.info(TAG, "redirectNativeLibDir: %s -> %s", newPathSeInternal, newPath);
        redirectDirectory(oldDataDataPath, newPath);
        Logger.info(TAG, "redirectNativeLibDir: %s -> %s", oldDataDataPath, newPath);
        redirectDirectory(oldDataUserPath, newPath);
        Logger.info(TAG, "redirectNativeLibDir: %s -> %s", oldDataUserPath, newPath);
    }

    private static void redirectExternalAndroidDir(String packageName) {
        // Each sub-directory gets its own try, so a failure on one leaves the others redirected.
        for (String dirName : PluginEnvironment.subDirs) {
            String origPath = Environment.getExternalStorageDirectory() + File.separator + "Android" + File.separator + dirName + File.separator + packageName;
            // The /sdcard alias gets its own rule, because prefix matching cannot map it onto the
            // resolved external storage path.
            String sdcardPath = File.separator + "sdcard" + File.separator + "Android" + File.separator + dirName + File.separator + packageName;
            String newPath = PluginEnvironment.getExternalSubDir(packageName, dirName).getPath();
            try {
                redirectDirectory(origPath, newPath);
                Logger.info(TAG, "redirectExternalAndroidDir: %s -> %s", origPath, newPath);
                redirectDirectory(sdcardPath, newPath);
                Logger.info(TAG, "redirectExternalAndroidDir: %s -> %s", sdcardPath, newPath);
            } catch (Throwable e) {
                Logger.error(TAG, "redirectExternalAndroidDir (" + dirName + ", " + packageName + ") exception", e);
            }
        }
    }

    private static void setNativeLogTag(String tag) {
        try {
            // The tag is passed only when tracing is enabled. Otherwise an empty string is sent.
            nativeSetLogTag(DebugFlags.traceEnabled ? tag : "");
        } catch (Throwable e) {
            Logger.error(TAG, "setNativeLogTag exception", e);
        }
    }

    private static native void nativeSetLogTag(String tag);

    private static native void nativeRedirect(String origPath, String newPath);

    private static native String nativeGetRedirectedPath(String origPath);

    private static native String nativeRestoreRedirectedPath(String redirectedPath);

    private static native void nativeReadOnly(String path);

    private static native void nativeNotDelete(String path);

    private static native void nativeStartIOUniformer(int apiLevel, boolean isMainProcess);

    private static native void nativeHookNative(Object methods, int methodCount,
                                                String packageName, boolean isArt, int apiLevel, int vmVersion);

    private static native void nativeMark();

    private static native void nativeAddFstatatHook(String path);

    private static native void nativeAddFaccessatHook(String path);

    private static native void nativeAddOpenatHook(String path);

    /**
     * Exactly one of the three fields is set, by whichever start method ran. hasPlugin and
     * hasService let the callbacks branch on the mode.
     */
    private static class HookParameters {
        private PluginParameters plugin;
        private ServiceParameters service;
        private HookParameters.CommonParameters dexOpt;

        private boolean hasPlugin() { return plugin != null; }
        private boolean hasService() { return service != null; }

        @Override
        public String toString() {
            return "Parameters{" +
                    "plugin=" + plugin +
                    ", service=" + service +
                    ", dexOpt=" + dexOpt +
                    '}';
        }

        /**
         * Holds the virtual pid and uid given to start, plus the host pid looked up at start.
         */
        private static class PluginParameters extends HookParameters.CommonParameters {
            private int vpid;
            private int vuid;
            private int hostPid;

            @Override
            public String toString() {
                return "Plugin{" +
                        "myPid=" + myPid +
                        ", vpid=" + vpid +
                        ", vuid=" + vuid +
                        ", hostPid=" + hostPid +
                        '}';
            }
        }

        /**
         * Holds the real uid captured in startForSVR.
         */
        private static class ServiceParameters extends HookParameters.CommonParameters {
            private int originalUid;

            @Override
            public String toString() {
                return "Service{" +
                        "myPid=" + myPid +
                        ", originalUid=" + originalUid +
                        '}';
            }
        }

        private static class CommonParameters {
            /**
             * Captured when the object is created inside a start method, so it is the pid of the
             * hooked process.
             */
            protected int myPid = android.os.Process.myPid();

            @Override
            public String toString() {
                return "Common{" +
                        "myPid=" + myPid +
                        '}';
            }
        }
    }
}
