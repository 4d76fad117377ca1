/*
 * Classifies the current process by the name the ActivityThread reports. Either main package name
 * marks the main process, the .SVR and .DEX names mark the server and dexopt processes, and any
 * other name marks a plugin process. init must run before the is*Process checks; until then
 * processType is null and all four return false. The class also maps a pid to its process name
 * through the activity service, looks up Application objects in the ActivityThread's
 * mAllApplications list, and forwards hook switching and installation to HookManager.
 */
package com.qihoo.safe.clonemaster.core.core;

import mirror.android.app.ActivityThreadMirror;
import mirror.android.app.TaskRecord;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.hook.HookManager;
import com.qihoo.safe.clonemaster.core.hook.ServiceHookHelper;
import com.qihoo.safe.clonemaster.core.install.PackageManagerHelper;
import com.qihoo.safe.clonemaster.core.reflect.ReflectUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.WeakHashMap;

public class ProcessHelper {
    private enum ProcessType {
        PROCESS_TYPE_PLUGIN,
        PROCESS_TYPE_MAIN,
        PROCESS_TYPE_SVR,
        PROCESS_TYPE_DEXOPT
    }

    private static final String tag = ProcessHelper.class.getSimpleName();
    private static String processName;

    private static ProcessType processType;
    private static final WeakHashMap<Integer, Context> contexts = new WeakHashMap<>(1);
    /**
     * Filled once at class load; captioning is added only from KitKat, and tv_input and
     * jobscheduler only from Lollipop.
     */
    private static final List<String> systemServiceNames = new ArrayList<>();

    static {
        systemServiceNames.add(Context.LAYOUT_INFLATER_SERVICE);
        systemServiceNames.add(Context.NOTIFICATION_SERVICE);
        systemServiceNames.add(Context.STORAGE_SERVICE);
        systemServiceNames.add(Context.ACCESSIBILITY_SERVICE);
        systemServiceNames.add(Context.AUDIO_SERVICE);
        systemServiceNames.add(Context.CLIPBOARD_SERVICE);
        systemServiceNames.add("media_router");
        systemServiceNames.add("wifi");
        systemServiceNames.add("account");
        systemServiceNames.add("activity");
        systemServiceNames.add("servicediscovery");
        systemServiceNames.add("wifiscanner");
        systemServiceNames.add("rttmanager");
        systemServiceNames.add("sensorhub");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            systemServiceNames.add("captioning");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            systemServiceNames.add("tv_input");
            systemServiceNames.add("jobscheduler");
        }
    }

    public static void init() {
        processName = getProcessName();

        // Both package names, with and without the 64 suffix, count as the main process.
        if (TextUtils.equals(processName, "com.qihoo.safe.clonemaster")
                || TextUtils.equals(processName, "com.qihoo.safe.clonemaster64")) {
            processType = ProcessType.PROCESS_TYPE_MAIN;
        } else if (TextUtils.equals(processName, "com.qihoo.safe.clonemaster.SVR")) {
            processType = ProcessType.PROCESS_TYPE_SVR;
        } else if (TextUtils.equals(processName, "com.qihoo.safe.clonemaster.DEX")) {
            processType = ProcessType.PROCESS_TYPE_DEXOPT;
        } else {
            processType = ProcessType.PROCESS_TYPE_PLUGIN;
        }

        Logger.debug(tag, "init, processType: %s (%s)", processType, processName);
    }

    public static String getProcessName() {
        // Reads the name from the ActivityThread cached by ActivityThreadHolder.
        return ActivityThreadMirror.getProcessName.call(ActivityThreadHolder.getActivityThread());
    }

    public static String getOriginProcessNameByPid(int processId) {
        // The hooked activity service from ServiceHookHelper is preferred; if it is null, the
        // platform ActivityManager from the package manager helper's context is used instead.
        Object activityManager = ServiceHookHelper.getService("activity");
        try {
            List<ActivityManager.RunningAppProcessInfo> processInfoList;
            if (activityManager == null) {
                ActivityManager am = (ActivityManager) PackageManagerHelper.getInstance().getContext()
                        .getSystemService(Context.ACTIVITY_SERVICE);
                processInfoList = am.getRunningAppProcesses();
            } else {
                processInfoList = TaskRecord.getRunningAppProcesses.call(activityManager);
            }

            if (processInfoList == null) {
                return null;
            }

            // Returns the name of the first entry with a matching pid; a null list, no match or
            // any exception (which is logged) gives null.
            for (ActivityManager.RunningAppProcessInfo processInfo : processInfoList) {
                if (processInfo != null && processInfo.pid == processId) {
                    return processInfo.processName;
                }
            }
        } catch (Exception e) {
            Logger.error(tag, "getOriginProcessNameByPid exception", e);
        }

        return null;
    }

    public static boolean isPluginProcess() {
        return processType == ProcessType.PROCESS_TYPE_PLUGIN;
    }

    public static boolean isMainProcess() {
        return processType == ProcessType.PROCESS_TYPE_MAIN;
    }

    public static boolean isServerProcess() {
        return processType == ProcessType.PROCESS_TYPE_SVR;
    }

    public static boolean isDexoptProcess() {
        return processType == ProcessType.PROCESS_TYPE_DEXOPT;
    }

    public static void setHookEnabled(boolean enabled) {
        HookManager.getInstance().setEnabled(enabled);
    }

    public static void installHooks(Context base) throws Throwable {
        HookManager.getInstance().install(base, null);
    }

    private static final HashMap<String, Application> applicationsByPackage = new HashMap<>(2);

    /**
     * Filled lazily: on a miss, the whole mAllApplications list is scanned and every Application
     * not yet cached is stored by package name, so the first app listed for a package wins. A
     * package still absent after the scan returns null and triggers another scan on the next call.
     */
    public static Application getApplication(String packageName) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException, ClassNotFoundException {
        if (!applicationsByPackage.containsKey(packageName)) {
            Object mAllApplications = ReflectUtils.getFieldValue(
                    ActivityThreadHolder.getActivityThread(), "mAllApplications");
            // The field is read reflectively; a value that is not a List leaves the cache
            // unchanged.
            if (mAllApplications instanceof List) {
                List<Application> applications = (List<Application>) mAllApplications;
                for (Object object : applications) {
                    if (object instanceof Application) {
                        Application app = (Application) object;
                        if (!applicationsByPackage.containsKey(app.getPackageName())) {
                            applicationsByPackage.put(app.getPackageName(), app);
                        }
                    }
                }
            }
        }

        return applicationsByPackage.get(packageName);
    }

    private static Object hostObject = null;
}
