package com.qihoo.safe.clonemaster.core.bootstrap;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Process;

import com.qihoo.safe.clonemaster.core.activity.BroadcastFinishRequest;
import com.qihoo.safe.clonemaster.core.activity.ProcessRecord;
import com.qihoo.safe.clonemaster.core.activity.ProcessRegistry;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.core.ActivityThreadHolder;
import com.qihoo.safe.clonemaster.core.hook.BaseHook;
import com.qihoo.safe.clonemaster.core.hook.natives.IOHook;
import com.qihoo.safe.clonemaster.core.hook.provider.DownloadsProviderHook;
import com.qihoo.safe.clonemaster.core.hook.provider.ProviderHook;
import com.qihoo.safe.clonemaster.core.intercept.InterceptorRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mirror.framework.app.ActivityRef;
import mirror.framework.app.ActivityThreadRef;
import mirror.framework.app.ContextImplRef;

/**
 * The client side of a clone's stub process: what the engine started it for (initProcess), the clone's
 * LoadedApk, Application and providers once bound, and the IClient the engine's activity manager calls.
 */
public class PluginProcessManager extends IClient.Stub {
    private static final String TAG = PluginProcessManager.class.getSimpleName();
    private static final PluginProcessManager INSTANCE = new PluginProcessManager();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Map<String, Object> providerHolders = new HashMap<String, Object>();
    private ProcessRecord processRecord;
    private ApplicationInfo applicationInfo;
    private List<ProviderInfo> providers = new ArrayList<ProviderInfo>();
    private Object loadedApk;
    private Application application;
    private volatile boolean killing;

    public static PluginProcessManager getInstance() {
        return INSTANCE;
    }

    /** Records what this process runs; the first package and process stay once bound. */
    public synchronized void initProcess(ProcessRecord record, ApplicationInfo info, List<ProviderInfo> providerInfos) {
        Logger.debug(TAG, "initProcess: %s, %s", record, info);
        if (application != null) {
            return;
        }
        processRecord = record;
        applicationInfo = info;
        providers = providerInfos != null ? providerInfos : new ArrayList<ProviderInfo>();
    }

    /** Loads the clone's package and creates its Application and providers in this process. */
    public synchronized void bindApplication() {
        if (application != null || applicationInfo == null) {
            return;
        }
        Object thread = ActivityThreadHolder.getActivityThread();
        // From now on this process goes by the clone's process name (ProcessHelper.getProcessName).
        ActivityThreadRef.AppBindData.processName.set(ActivityThreadRef.mBoundApplication.get(thread),
                processRecord.processName);
        startIOHook();
        loadedApk = ActivityThreadRef.getPackageInfoNoCheck.call(thread, applicationInfo);
        // Made here rather than by LoadedApk.makeApplication, which asks the system for the package's
        // info, and the system does not know a clone.
        ClassLoader loader = ActivityThreadRef.LoadedApk.getClassLoader.call(loadedApk);
        Thread.currentThread().setContextClassLoader(loader);
        Instrumentation instrumentation = ActivityThreadRef.getInstrumentation.call(thread);
        Context appContext = ContextImplRef.createAppContext.call(thread, loadedApk);
        String className = applicationInfo.className != null ? applicationInfo.className : Application.class.getName();
        try {
            application = instrumentation.newApplication(loader, className, appContext);
        } catch (Exception e) {
            throw new RuntimeException("cannot create application of " + applicationInfo.packageName, e);
        }
        ActivityThreadRef.LoadedApk.mApplication.set(loadedApk, application);
        ActivityThreadRef.mAllApplications.get(thread).add(application);
        Logger.debug(TAG, "bindApplication: %s -> %s", applicationInfo.packageName, application);
        // A provider an interceptor filters is installed once the Application is created, not before.
        List<ProviderInfo> later = new ArrayList<ProviderInfo>();
        for (ProviderInfo info : providers) {
            if (InterceptorRegistry.getInstance().filterProvider(info.authority)) {
                later.add(info);
            } else {
                installLocalProvider(thread, info);
            }
        }
        instrumentation.callApplicationOnCreate(application);
        for (ProviderInfo info : later) {
            installLocalProvider(thread, info);
        }
    }

    private void installLocalProvider(Object thread, ProviderInfo info) {
        try {
            Object holder = ActivityThreadRef.installProvider.call(thread, application, null, info, false, true, true);
            if (holder != null) {
                providerHolders.put(info.authority, holder);
            }
        } catch (Exception e) {
            Logger.error(TAG, "install provider exception: " + info.authority, e);
        }
    }

    /**
     * The clone's IO redirects and per-app interceptors, for the packages this process binds. IOHook
     * starts only on the main thread, so a bind on another thread posts it there.
     */
    private void startIOHook() {
        Runnable start = new Runnable() {
            @Override
            public void run() {
                IOHook.start(processRecord.packages, processRecord.virtualId, processRecord.uid);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            start.run();
        } else {
            mainHandler.post(start);
        }
    }

    public boolean isBound() {
        return application != null;
    }

    /** The record the engine started this process with; null before initProcess. */
    public ProcessRecord getToken() {
        return processRecord;
    }

    public ProcessRecord getProcessInfo() {
        return processRecord;
    }

    public Application getApplication() {
        return application;
    }

    public Object getLoadedApk() {
        return loadedApk;
    }

    public boolean isKillingProcess() {
        return killing;
    }

    /** A provider of the clone installed in this process, by one of its authorities. */
    public IBinder getLocalProvider(String authority) {
        for (Map.Entry<String, Object> entry : providerHolders.entrySet()) {
            for (String auth : entry.getKey().split(";")) {
                if (auth.equals(authority)) {
                    return ActivityThreadRef.ContentProviderHolder.provider.get(entry.getValue()).asBinder();
                }
            }
        }
        return null;
    }

    /** Installs a provider the system handed out by info only; returns the holder with its provider. */
    public Object installProvider(Context context, ProviderInfo info, Object holder, boolean noisy,
                                  boolean noReleaseNeeded, boolean stable) {
        return ActivityThreadRef.installProvider.call(ActivityThreadHolder.getActivityThread(), context, holder, info,
                noisy, noReleaseNeeded, stable);
    }

    /** A system provider as the clone sees it: its calls go out under the host's package. */
    public IInterface proxyProvider(Context context, String authority, IInterface provider) {
        BaseHook hook = "downloads".equals(authority) ? new DownloadsProviderHook(context)
                : new ProviderHook(context, authority, true);
        return (IInterface) hook.createProxy(provider);
    }

    /** A context of the clone reports the host's package to the system, which knows only the host. */
    public void fixContext(Context context) {
        while (context instanceof ContextWrapper && ((ContextWrapper) context).getBaseContext() != null) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        Application host = ActivityThreadRef.mInitialApplication.get(ActivityThreadHolder.getActivityThread());
        if (host != null && ContextImplRef.mBasePackageName != null && ContextImplRef.TYPE.isInstance(context)) {
            ContextImplRef.mBasePackageName.set(context, host.getPackageName());
        }
    }

    /** An activity of the clone belongs to the clone's Application. */
    public void fixActivity(Activity activity) {
        if (application != null && activity.getApplication() != application) {
            ActivityRef.mApplication.set(activity, application);
        }
    }

    public void killProcessForCrash() {
        Logger.debug(TAG, "killProcessForCrash: %s", processRecord);
        killing = true;
        Process.killProcess(Process.myPid());
    }

    @Override
    public IBinder getServiceBinder(String authority) {
        bindApplication();
        return getLocalProvider(authority);
    }

    @Override
    public String getPackageName() {
        return applicationInfo != null ? applicationInfo.packageName
                : processRecord != null ? processRecord.packageName : null;
    }

    @Override
    public String[] getRecentLogs() {
        return Logger.getRecentLogs();
    }

    @Override
    public void addPackage(String packageName) {
        Logger.debug(TAG, "package joins process: %s", packageName);
        if (processRecord != null) {
            processRecord.packages.add(packageName);
        }
        IOHook.addPackage(packageName);
    }

    @Override
    public IBinder getApplicationThread() {
        return ActivityThreadRef.getApplicationThread.call(ActivityThreadHolder.getActivityThread());
    }

    @Override
    public void attach() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ProcessRegistry.INSTANCE.onClientAttached();
            }
        });
    }

    @Override
    public void scheduleReceiver(final String processName, final ComponentName receiver, final Intent intent,
                             final BroadcastFinishRequest finishRequest, long finishTime) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    bindApplication();
                    ClassLoader loader = ActivityThreadRef.LoadedApk.getClassLoader.call(loadedApk);
                    intent.setExtrasClassLoader(loader);
                    BroadcastReceiver instance = (BroadcastReceiver) loader.loadClass(receiver.getClassName()).newInstance();
                    Logger.debug(TAG, "scheduleTask [%s]: %s, %s", processName, receiver, intent);
                    instance.onReceive(application, intent);
                } catch (Throwable e) {
                    Logger.error(TAG, "scheduleTask exception: " + receiver, e);
                } finally {
                    if (finishRequest != null) {
                        ProcessRegistry.INSTANCE.broadcastFinish(finishRequest);
                    }
                }
            }
        });
    }

    @Override
    public void killProcess(boolean restartable) {
        Logger.debug(TAG, "kill process by engine: %s, %b", processRecord, restartable);
        killing = true;
        Process.killProcess(Process.myPid());
    }
}
