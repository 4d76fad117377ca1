/*
 * Runs clone installs one package at a time, then finishes each package with native-library
 * copying and dex optimization in a bound service. enqueueInstall appends a task and sends DRIVE
 * to InstallStateMachine. InstallingState copies the APK, signature and OBB files through
 * PluginCopier, registers the plugin and passes the package to postInstall, which queues its
 * setting. While that queue is non-empty and nothing is being optimized, the machine binds
 * DexOptimizationService, waits for CONNECTED, and PostInstallState starts optimization; the
 * optimizer's callbacks set connected and send DRIVE, after which IdleState unbinds. Progress goes
 * out as broadcasts and to client callbacks, and work pauses while the main process reports itself
 * active.
 */
package com.qihoo.safe.clonemaster.core.install;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.google.common.base.Optional;
import com.qihoo.safe.clonemaster.core.account.AccountService;
import com.qihoo.safe.clonemaster.core.activity.PackageInstallNotifier;
import com.qihoo.safe.clonemaster.core.activity.ProcessRegistry;
import com.qihoo.safe.clonemaster.core.broadcast.AbiUtils;
import com.qihoo.safe.clonemaster.core.broadcast.InstalledPackageManager;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.core.ActivityThreadHolder;
import com.qihoo.safe.clonemaster.core.core.PluginEnvironment;
import com.qihoo.safe.clonemaster.core.model.FlagHolder;
import com.qihoo.safe.clonemaster.core.hook.natives.IOHook;
import com.qihoo.safe.clonemaster.core.install.plugin.PluginPackage;
import com.qihoo.safe.clonemaster.core.service.DexOptimizationService;
import com.qihoo.safe.clonemaster.core.service.PluginCopier;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Queues package installations and dex optimizations and runs them through a state machine
 * that binds to {@link DexOptimizationService} when post installation work is pending.
 */
class InstallManager {

    private static final String TAG = InstallManager.class.getSimpleName();

    /**
     * Tasks waiting to install, guarded by its own monitor in every synchronized block here. The
     * head is the task InstallingState works on, and it stays in the list until the attempt has
     * ended.
     */
    private final List<InstallTask> installQueue = new ArrayList<>();
    /**
     * Settings waiting for dex optimization. PostInstallState takes from the head, one package at
     * a time. Its own monitor guards it, as the readers that go through it expect.
     */
    private final List<InstalledPackageManager.PackageSetting> postInstallQueue =
            Collections.synchronizedList(new ArrayList<>());
    private Context context;
    private InstallationService packageCopier;
    /**
     * The setting whose dex optimization has been started but not finished. PostInstallState sets
     * it, and only the optimizer's onFinished or onError clears it. While it is present,
     * DisconnectedState does not bind the service again.
     */
    private Optional<InstalledPackageManager.PackageSetting> currentPostInstall = Optional.absent();
    /**
     * Present only between bindService in connectService and the unbind in scheduleDisconnect, or
     * until onServiceDisconnected clears it.
     */
    private Optional<InstallServiceConnection> serviceConnection = Optional.absent();
    /**
     * Set in onServiceConnected before CONNECTED is sent, so PostInstallState, which is reached
     * only through ReadyState, sees a bound optimizer. scheduleDisconnect sets it back to null.
     */
    private IDexOptimizationService dexOptimizer;
    private InstallStateMachine stateMachine;
    private final PluginRegistry pluginRegistry = PluginRegistry.getInstance();

    /**
     * Starts the machine, whose constructor has already moved it to disconnectedState, so the
     * first DRIVE drives the queues from there.
     */
    InstallManager(Context context) {
        this.context = context;
        this.packageCopier = new PluginCopier(context);
        this.stateMachine = new InstallStateMachine(TAG);
        this.stateMachine.start();
    }

    /**
     * Adds the package to the install queue.
     *
     * @param flags 2 replaces an installed package
     * @return 1: queued, -1: already queued, or already installed without the replace flag
     */
    int enqueueInstall(String pkgName, String apkPath, int flags, InstallationCallback callback) {
        // The duplicate check and the add happen under one lock, so two callers asking for the
        // same package cannot both queue it.
        synchronized (installQueue) {
            for (InstallTask inst : installQueue) {
                if (pkgName.equals(inst.packageName)) {
                    Logger.debug(TAG, "package [%s] already in install queue, ignore", pkgName);
                    return -1;
                }
            }
            // Bit 2 of flags skips the installed check. For example, flags 0 on an installed
            // package returns -1, while flags 2 queues it again as a replacement.
            if ((flags & 2) == 0 && isInstalled(pkgName)) {
                Logger.debug(TAG, "package [%s] already installed, ignore", pkgName);
                return -1;
            }
            Logger.debug(TAG, "request to install %s", pkgName);
            installQueue.add(new InstallTask(pkgName, apkPath, ActivityThreadHolder.getDefault(), callback));
            // Announces progress 0 at once, so listeners see the package as installing even before
            // the machine reaches it.
            sendInstallingBroadcast(pkgName, 0);
        }
        // Sent after the lock is released. The machine reads installQueue under the same monitor.
        stateMachine.sendMessage(InstallStateMachine.DRIVE);
        return 1;
    }

    /**
     * Counts as installed only when the package has both an InstalledPackageManager record and a
     * registered plugin. A package with just one of the two can be queued again without the
     * replace flag.
     */
    private boolean isInstalled(String pkgName) {
        return InstalledPackageManager.getInstance(context).hasPackageInfo(pkgName)
                && pluginRegistry.hasPlugin(pkgName);
    }

    /**
     * Queues the package for dex optimization unless it is already done.
     */
    void postInstall(String packageName) {
        // A null name throws NullPointerException here rather than failing later inside the
        // lookups.
        com.google.common.base.Preconditions.checkNotNull(packageName);
        InstalledPackageManager.PackageSetting setting = InstalledPackageManager.getInstance(context).getPackageSetting(packageName);
        if (setting == null) {
            Logger.info(TAG, "unable to post install package %s", packageName);
            return;
        }
        // A package whose dex2oat is already done is reported finished right away and never enters
        // the queue or binds the service.
        if (setting.dex2oat) {
            InstalledPackageManager.getInstance(context).onDex2OatDone(packageName, true);
            Logger.debug(TAG, "dex2oat already done for package %s", packageName);
            return;
        }
        // The DRIVE wakes DisconnectedState, which binds DexOptimizationService when no
        // optimization is in progress.
        postInstallQueue.add(setting);
        stateMachine.sendMessage(InstallStateMachine.DRIVE);
    }

    /**
     * @return whether the package is still being installed or optimized.
     */
    boolean isPending(String packageName) {
        com.google.common.base.Preconditions.checkNotNull(packageName);
        // The check order mirrors the pipeline: first the package under optimization, then the
        // packages queued for it, then install tasks.
        if (currentPostInstall.isPresent() && packageName.equals(currentPostInstall.get().packageName)) {
            return true;
        }
        synchronized (postInstallQueue) {
            for (InstalledPackageManager.PackageSetting setting : postInstallQueue) {
                if (packageName.equals(setting.packageName)) {
                    return true;
                }
            }
        }
        synchronized (installQueue) {
            for (InstallTask installTask : installQueue) {
                if (installTask.packageName.equals(packageName)) {
                    // Pending whether queued, being copied or copied: the task leaves this queue
                    // only after postInstall has queued the package.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return the installation progress, 0: waiting, -1: not found.
     */
    int getInstallProgress(String pkgName) {
        if (currentPostInstall.isPresent()) {
            InstalledPackageManager.PackageSetting setting = currentPostInstall.get();
            if (pkgName.equals(setting.packageName)) {
                // obj holds the InstallCallback that PostInstallState attaches. Its progress
                // counts from 0 for the post-install phase, so this value is not a continuation of
                // the install percentages.
                return setting.obj != null ? ((InstallCallback) setting.obj).progress : 0;
            }
        }
        synchronized (postInstallQueue) {
            for (InstalledPackageManager.PackageSetting inst : postInstallQueue) {
                if (pkgName.equals(inst.packageName)) {
                    // Queued for optimization but not started yet, so it reports 0, the same as a
                    // waiting install.
                    return 0;
                }
            }
        }

        synchronized (installQueue) {
            for (InstallTask inst : installQueue) {
                if (inst.packageName.equals(pkgName)) {
                    // The callback is null until InstallingState picks up the task, so a waiting
                    // task reads 0.
                    return inst.callback != null ? inst.callback.progress : 0;
                }
            }
        }

        return -1;
    }

    /**
     * Lists only queued install tasks whose package the host PackageManager knows. Tasks that
     * clone an APK file the device doesn't have are left out without an error.
     */
    List<PackageInfo> getPendingPackages(int flags) {
        List<PackageInfo> pending = new LinkedList<>();
        PackageManager pm = PackageManagerHelper.getInstance().getHostPackageManager();

        synchronized (installQueue) {
            for (InstallTask inst : installQueue) {
                String packageName = inst.packageName;
                try {
                    PackageInfo pi = pm.getPackageInfo(packageName, flags);
                    pending.add(pi);
                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }
            }
        }

        return pending;
    }

    /**
     * Create PluginPackage from the APK file and calculate default UID.
     */
    private PluginPackage createPluginPackage(String packageName, String sourceDir, int userId) {
        PluginPackage pkg = null;
        Logger.debug(TAG, "start createPackageParser: %s, %d", packageName, userId);
        try {
            // Any failure in this block is caught below, so callers get null and must check for
            // it. This includes an archive that can't be read, where pi is null and
            // pi.sharedUserId throws.
            PackageManager pm = PackageManagerHelper.getInstance().getHostPackageManager();
            PackageInfo pi;
            try {
                pi = pm.getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                // Not on the device: the APK file being cloned is asked instead.
                pi = pm.getPackageArchiveInfo(sourceDir, 0);
            }
            File baseApk = new File(sourceDir);
            // The uid comes from the package name together with the sharedUserId that the host or
            // the APK declares.
            final int uid = UidRegistry.INSTANCE.getUid(packageName, pi.sharedUserId);
            pkg = pluginRegistry.parsePlugin(context, baseApk, false, uid);
            Logger.debug(TAG, "finish createPackageParser: %s (%d)", packageName, uid);
        } catch (Exception e) {
            Logger.error(TAG, "createPackageParser exception: " + packageName, e);
        }
        return pkg;
    }

    /**
     * This helper and the four below share one pattern. Only a return of 1 counts as success. A
     * RemoteException also sends CONNECT_EXCEPTION, so DefaultState unbinds and later resets the
     * machine, and the failure log then shows -110.
     */
    private boolean copyApk(InstallationService packageCopier, String packageName, InstallationCallback callback) {
        int ret = -110;
        try {
            Logger.debug(TAG, "start copyApk: %s", packageName);
            ret = packageCopier.copyApk(packageName, callback);
            if (1 == ret) {
                Logger.debug(TAG, "finish copyApk: %s", packageName);
                return true;
            }
        } catch (RemoteException e) {
            Logger.error(TAG, "copyApk exception", e);
            stateMachine.sendMessage(InstallStateMachine.CONNECT_EXCEPTION);
        }
        Logger.error(TAG, "copyApk failed: %d (%s)", ret, packageName);
        return false;
    }

    /**
     * Same contract as copyApk, for storing the package's signatures.
     */
    private boolean saveSignature(InstallationService packageCopier, String packageName, InstallationCallback callback) {
        int ret = -110;
        try {
            Logger.debug(TAG, "start saveSignature: %s", packageName);
            ret = packageCopier.saveSignature(packageName, callback);
            if (1 == ret) {
                Logger.debug(TAG, "finish saveSignature: %s", packageName);
                return true;
            }
        } catch (RemoteException e) {
            Logger.error(TAG, "saveSignature exception", e);
            stateMachine.sendMessage(InstallStateMachine.CONNECT_EXCEPTION);
        }
        Logger.error(TAG, "saveSignature failed: %d (%s)", ret, packageName);
        return false;
    }

    /**
     * Same contract as copyApk. PostInstallState calls it without checking the result.
     */
    private boolean copyNativeLibs(InstallationService packageCopier, String packageName, InstallationCallback callback) {
        int ret = -110;
        try {
            Logger.debug(TAG, "start copyNativeLibs: %s", packageName);
            ret = packageCopier.copyNativeLibs(packageName, callback);
            if (1 == ret) {
                Logger.debug(TAG, "finish copyNativeLibs: %s", packageName);
                return true;
            }
        } catch (RemoteException e) {
            Logger.error(TAG, "copyNativeLibs exception", e);
            stateMachine.sendMessage(InstallStateMachine.CONNECT_EXCEPTION);
        }
        Logger.error(TAG, "copyNativeLibs failed: %d (%s)", ret, packageName);
        return false;
    }

    /**
     * Same contract as copyApk, for the package's OBB files.
     */
    private boolean copyObbFiles(InstallationService packageCopier, String packageName, InstallationCallback callback) {
        int ret = -110;
        try {
            Logger.debug(TAG, "start copyObbFiles: %s", packageName);
            ret = packageCopier.copyObbFiles(packageName, callback);
            if (1 == ret) {
                Logger.debug(TAG, "finish copyObbFiles: %s", packageName);
                return true;
            }
        } catch (RemoteException e) {
            Logger.error(TAG, "copyObbFiles exception", e);
            stateMachine.sendMessage(InstallStateMachine.CONNECT_EXCEPTION);
        }
        Logger.error(TAG, "copyObbFiles failed: %d (%s)", ret, packageName);
        return false;
    }

    /**
     * Uses the optimizer bound through InstallServiceConnection. On success nothing is logged
     * here, because completion is reported through the callback passed in.
     */
    private boolean runDexOptimization(IDexOptimizationService dexOptimizer, String packageName, InstallationCallback callback) {
        int ret = -110;
        try {
            Logger.debug(TAG, "start dexOptimization: %s", packageName);
            ret = dexOptimizer.optimizeDex(packageName, callback);
            if (1 == ret) {
                return true;
            }
        } catch (RemoteException e) {
            Logger.error(TAG, "dexOptimization exception", e);
            stateMachine.sendMessage(InstallStateMachine.CONNECT_EXCEPTION);
        }
        Logger.error(TAG, "dexOptimization failed: %d (%s)", ret, packageName);
        return false;
    }

    /**
     * Carries the package name both as an extra and as a package: data URI, so receivers can
     * filter on either one.
     */
    private void sendInstallingBroadcast(String pkgName, int progress) {
        Logger.debug(TAG, "sendInstallingBroadcast (%s): %d", pkgName, progress);
        Intent intent = new Intent("__CloneMaster__.com.qihoo.safe.clonemaster.core.ACTION_PACKAGE_INSTALLING");
        intent.putExtra("com.qihoo.safe.clonemaster.core.EXTRA_PROGRESS", progress);
        intent.putExtra("com.qihoo.safe.clonemaster.core.EXTRA_PACKAGE", pkgName);
        intent.setData(Uri.parse("package:" + pkgName));
        ProcessRegistry.INSTANCE.sendBroadcastAsUser(context, intent, ActivityThreadHolder.getDefault());
    }

    /**
     * One queued install request. callback stays null until InstallingState starts the task, and
     * getInstallProgress relies on that.
     */
    private static class InstallTask {
        String packageName;
        String apkPath;
        int userId;
        InstallationCallback clientCallback;
        InstallCallback callback;

        InstallTask(String pkg, String apkPath, int userId, InstallationCallback callback) {
            this.packageName = pkg;
            this.apkPath = apkPath;
            this.userId = userId;
            this.clientCallback = callback;
        }

        @Override
        public String toString() {
            return "PKG[" + packageName + "]";
        }
    }

    /**
     * Wraps an optional client callback. It keeps the last progress value for getInstallProgress,
     * mirrors each value to a broadcast, and on finish also announces the package as added.
     */
    private class InstallCallback extends InstallationCallback.Stub {
        /**
         * The window that onProgress maps 0 to 100 into. It is set with setProgressRange before
         * each copy step.
         */
        private int progressStart;
        private int progressEnd;
        private InstallationCallback callback;
        private int progress;

        private InstallCallback(InstallationCallback callback) {
            this.callback = callback;
        }

        private void setProgressRange(int start, int end) {
            this.progressStart = start;
            this.progressEnd = end;
        }

        /**
         * Reports an absolute value and ignores the range. The states use it for the fixed
         * milestones between copy steps.
         */
        void reportProgress(String packageName, int value) {
            Logger.debug(TAG, "onProgress (%s): %d", packageName, value);
            progress = value;
            sendInstallingBroadcast(packageName, value);
            if (callback != null) {
                try {
                    callback.onProgress(packageName, value);
                } catch (Exception e) {
                    Logger.error(TAG, "onProgress callback exception", e);
                }
            }
        }

        private void sendInstalledBroadcast(String packageName) {
            // Assumes the plugin is already registered. Both callers add it before onFinished,
            // InstallingState after the copies and PostInstallState before optimizing, otherwise
            // getUid would fail on null.
            PluginPackage app = pluginRegistry.getPlugin(packageName);
            int uid = app.getUid();
            Logger.debug(TAG, "sendInstalledBroadcast (%s, %d)", packageName, uid);
            Intent intent = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.fromParts("package", packageName, null));
            intent.putExtra(Intent.EXTRA_UID, uid);
            intent.putExtra(Intent.EXTRA_USER_HANDLE, ActivityThreadHolder.getDefault());
            ProcessRegistry.INSTANCE.sendBroadcastAsUser(context, intent, ActivityThreadHolder.getDefault());
            AccountService.getInstance().refreshAccounts(null);
        }

        @Override
        public void onProgress(String packageName, int progress) {
            // scale the reported percentage into the current progress range
            int change = progressStart + (progressEnd - progressStart) * progress / 100;
            Logger.debug(TAG, "onProgress (%s): %d -> %d", packageName, progress, change);
            this.progress = change;
            sendInstallingBroadcast(packageName, change);
            if (callback != null) {
                try {
                    callback.onProgress(packageName, change);
                } catch (Exception e) {
                    Logger.error(TAG, "onProgress callback exception", e);
                }
            }
        }

        @Override
        public void onFinished(String packageName) throws RemoteException {
            Logger.debug(TAG, "installation is finish: %s", packageName);
            // The ACTION_PACKAGE_ADDED broadcast and the account refresh come before the client is
            // told, and PackageInstallNotifier comes last.
            sendInstalledBroadcast(packageName);
            if (callback != null) {
                try {
                    // Client exceptions are logged and swallowed, so a faulty client cannot stop
                    // the notifier call below.
                    callback.onFinished(packageName);
                } catch (Exception e) {
                    Logger.error(TAG, "onFinished callback exception", e);
                }
            }
            PackageInstallNotifier.getInstance().onPackageInstalled(packageName);
        }

        @Override
        public void onError(String packageName, int error) throws RemoteException {
            // An error only reaches the client. No broadcast is sent and progress is not reset.
            if (callback != null) {
                try {
                    callback.onError(packageName, error);
                } catch (Exception e) {
                    Logger.error(TAG, "onFailed callback exception", e);
                }
            }
        }
    }

    public class InstallStateMachine extends BaseStateMachine {

        /**
         * DRIVE asks the current state to look at the queues again. CONNECTED and CONNECT_TIMEOUT
         * settle a binding attempt. CONNECT_EXCEPTION follows a failed remote call.
         * DISCONNECT_TIMEOUT returns the machine to DisconnectedState. pauseRunnable sends
         * ACTIVITY_PAUSE.
         */
        private static final int DRIVE = 8001;
        private static final int CONNECTED = 8002;
        private static final int CONNECT_EXCEPTION = 8003;
        private static final int CONNECT_TIMEOUT = 8004;
        private static final int DISCONNECT_TIMEOUT = 8005;
        private static final int ACTIVITY_PAUSE = 8006;

        /**
         * Every working state is added with defaultState as its parent. defaultState handles
         * CONNECT_EXCEPTION and DISCONNECT_TIMEOUT for the children that don't, and logs other
         * unhandled messages.
         */
        private DefaultState defaultState = new DefaultState();
        private DisconnectedState disconnectedState = new DisconnectedState();
        private ReadyState readyState = new ReadyState();
        private ConnectingState connectingState = new ConnectingState();
        private InstallingState installingState = new InstallingState();
        private IdleState idleState = new IdleState();
        private PostInstallState postInstallState = new PostInstallState();

        /**
         * The timeouts run on the main looper. The runnables only post messages, so all state
         * changes still happen inside the machine.
         */
        private Handler handler = new Handler(Looper.getMainLooper());
        private Runnable connectTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                sendMessage(CONNECT_TIMEOUT);
            }
        };
        private Runnable disconnectTimeoutRunnable = new Runnable() {
            @Override
            public void run() {
                sendMessage(DISCONNECT_TIMEOUT);
            }
        };

        /**
         * Set to true only by the optimizer's callbacks and set to false by scheduleDisconnect.
         * When true, DisconnectedState goes to IdleState to clean up and unbind.
         */
        private boolean connected;

        private InstallStateMachine(String name) {
            super(name);
            addState(disconnectedState, defaultState);
            addState(connectingState, defaultState);
            addState(installingState, defaultState);
            addState(readyState, defaultState);
            addState(idleState, defaultState);
            addState(postInstallState, defaultState);
            transitionTo(disconnectedState);
            // Registers for FlagHolder events that arrive through onMainProcessActive.
            EventBus.getDefault().register(this);
        }

        private class DisconnectedState extends BaseState {

            @Override
            public void enter() {
                // Installs take priority: with tasks queued, it starts InstallingState, and it
                // binds the service only when optimization is waiting and none is in progress.
                if (connected) {
                    transitionTo(idleState);
                } else if (paused) {
                    Logger.info(TAG, "Ignore installing due to deactivate in DisconnectedState");
                } else {
                    if (!installQueue.isEmpty()) {
                        transitionToInstalling();
                    }
                    if (!currentPostInstall.isPresent() && !postInstallQueue.isEmpty()) {
                        Logger.debug(TAG, "post installation queue is not empty (%d)", postInstallQueue.size());
                        connectService();
                    }
                }
            }

            private void transitionToInstalling() {
                transitionTo(installingState);
            }

            @Override
            public boolean processMessage(Message message) {
                boolean handled;
                switch (message.what) {
                    case DRIVE:
                        // Rerunning enter lets each DRIVE, for example from enqueueInstall or
                        // resumeRunnable, pick up the work queued since the last check.
                        enter();
                        handled = true;
                        break;
                    default:
                        handled = false;
                        break;
                }
                return handled;
            }

            /**
             * The state changes before bindService, so the CONNECTED that onServiceConnected posts
             * is handled by ConnectingState.
             */
            private void connectService() {
                transitionTo(connectingState);
                serviceConnection = Optional.of(new InstallServiceConnection());
                context.bindService(new Intent(context, DexOptimizationService.class), serviceConnection.get(), Context.BIND_AUTO_CREATE);
            }
        }

        private class DefaultState extends BaseState {
            @Override
            public boolean processMessage(Message message) {
                boolean handled;
                switch (message.what) {
                    case CONNECT_EXCEPTION: {
                        // Unbinds now. The return to DisconnectedState waits for the
                        // DISCONNECT_TIMEOUT that scheduleDisconnect posts.
                        scheduleDisconnect();
                        handled = true;
                        break;
                    }
                    case DISCONNECT_TIMEOUT: {
                        // Cancels a pending timer, since binderDied can send this message before
                        // the runnable fires, and only one reset is needed.
                        handler.removeCallbacks(disconnectTimeoutRunnable);
                        if (getCurrentState() != disconnectedState) {
                            transitionTo(disconnectedState);
                        }
                        handled = true;
                        break;
                    }
                    default:
                        State state = getCurrentState();
                        Logger.info(TAG, "unhandled message %d in state %s",
                                message.what, state == null ? "unknown" : state.getName());
                        handled = false;
                        break;
                }
                return handled;
            }
        }

        private class ConnectingState extends BaseState {
            @Override
            public boolean processMessage(Message message) {
                boolean handled = true;
                switch (message.what) {
                    case CONNECTED:
                        transitionTo(readyState);
                        break;
                    case CONNECT_TIMEOUT:
                        // Gives up on the binding the same way as after a remote failure: unbind,
                        // then reset after 2000 ms.
                        scheduleDisconnect();
                        break;
                    default:
                        handled = false;
                        break;
                }
                return handled;
            }

            @Override
            public void enter() {
                // If CONNECTED does not arrive within 2000 ms, the binding is released and the
                // machine goes back to DisconnectedState.
                handler.postDelayed(connectTimeoutRunnable, 2000L);
            }
        }

        private class ReadyState extends BaseState {
            @Override
            public void enter() {
                // Connection arrived, so the pending connect timeout must not fire and tear it
                // down.
                handler.removeCallbacks(connectTimeoutRunnable);
                if (paused) {
                    Logger.info(TAG, "Ignore installing due to deactivate in ConnectedState");
                } else if (postInstallQueue.size() > 0) {
                    // With nothing left to optimize, the fresh binding is released again.
                    transitionTo(postInstallState);
                } else {
                    scheduleDisconnect();
                }
            }

            @Override
            public boolean processMessage(Message message) {
                boolean handled;
                switch (message.what) {
                    case DRIVE:
                        // An install requested while bound runs at once, without unbinding first.
                        transitionTo(installingState);
                        handled = true;
                        break;
                    default:
                        handled = false;
                        break;
                }
                return handled;
            }
        }

        private class InstallingState extends BaseState {

            @Override
            public void enter() {
                // Returns to DisconnectedState, which does nothing while paused. The task stays
                // queued until resumeRunnable sends DRIVE.
                if (paused) {
                    transitionTo(disconnectedState);
                    Logger.debug(TAG, "Ignore installing due to deactivate in ConnectedState");
                    return;
                }

                InstallTask task;

                synchronized (installQueue) {
                    if (installQueue.isEmpty()) {
                        transitionTo(disconnectedState);
                        return;
                    }
                    // The task is read but not removed. That keeps it visible to isPending,
                    // getInstallProgress and the duplicate check in enqueueInstall until it has
                    // finished.
                    task = installQueue.get(0);
                    if (task == null) {
                        installQueue.remove(0);
                        transitionTo(disconnectedState);
                        return;
                    }
                }

                String packageName = task.packageName;
                int userId = task.userId;
                final InstallCallback callback = new InstallCallback(task.clientCallback);
                // Attaching the callback here marks the task as started for getInstallProgress.
                task.callback = callback;
                ApplicationInfo info = null;
                // Stays -110 if parsing or any copy step fails. Becomes -2 when neither the host nor
                // the APK file has the package, and 1 only after registration. Any value other than 1
                // goes to onError.
                int ret = -110;
                PackageManager pm = PackageManagerHelper.getInstance().getHostPackageManager();

                try {
                    // GET_META_DATA is needed below to detect the Play Games APP_ID entry.
                    info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    // Not on the device: the APK file given to installPackage is cloned.
                    PackageInfo archive = pm.getPackageArchiveInfo(task.apkPath, PackageManager.GET_META_DATA);
                    // The file must declare the requested package name. A mismatch or an
                    // unreadable file fails the task with -2.
                    if (archive != null && packageName.equals(archive.packageName)) {
                        info = archive.applicationInfo;
                        // The APK path becomes the source directory, so parsing, the ABI check and
                        // the stored record all read the file that was given.
                        info.sourceDir = info.publicSourceDir = task.apkPath;
                        // PluginCopier copies the APK and reads its signatures from this path.
                        PackageManagerHelper.getInstance().setPackageData(packageName, task.apkPath);
                    } else {
                        Logger.error(TAG, "installPackage but invalid apk: %s", packageName);
                        ret = -2;
                    }
                }

                if (info != null) {
                    // Milestones before copying: 0 and 10 around parsing, 20 after the plugin is
                    // built, 25 after the environment exists, and 30 before copying begins.
                    callback.reportProgress(packageName, 0);
                    callback.reportProgress(packageName, 10);
                    final PluginPackage apkPkg = createPluginPackage(packageName, info.sourceDir, userId);
                    if (apkPkg != null) {
                        callback.reportProgress(packageName, 20);
                        // Any running instance is stopped before its environment is rebuilt and
                        // its files are copied.
                        ProcessRegistry.INSTANCE.killApplication(packageName);
                        PluginEnvironment.makePluginEnvironment(packageName);
                        callback.reportProgress(packageName, 25);
                        final boolean is64BitApk = AbiUtils.is64BitApk(info.sourceDir);
                        int uid = apkPkg.getUid();
                        boolean pluginIs64Bit;
                        // A package whose uid matches the uid registered for
                        // com.google.android.gms is recorded as 32-bit even if its APK carries
                        // 64-bit code.
                        if (uid == UidRegistry.INSTANCE.getUid("com.google.android.gms")) {
                            Logger.debug(TAG, "force GMS uid (%d) run in 32 bits: %s, %b", uid, packageName, is64BitApk);
                            pluginIs64Bit = false;
                        } else {
                            pluginIs64Bit = is64BitApk;
                        }
                        final boolean dependsPlayGames =
                                info.metaData != null && info.metaData.getString("com.google.android.gms.games.APP_ID") != null;
                        final boolean is64Bit = pluginIs64Bit;
                        Logger.debug(TAG, "installPackage (%s, %s): is64Bit=%b, dependPlayGames=%b", packageName, info.sourceDir, is64Bit, dependsPlayGames);
                        callback.reportProgress(packageName, 30);
                        // The copy steps share the rest of the bar. The APK takes 30 to 70, the
                        // signature 70 to 75 and the OBB files 75 to 100. Each step runs only if
                        // the one before it succeeded.
                        callback.setProgressRange(30, 70);
                        boolean success = copyApk(packageCopier, packageName, callback);
                        if (success) {
                            callback.setProgressRange(70, 75);
                            success = saveSignature(packageCopier, packageName, callback);
                        }
                        if (success) {
                            callback.setProgressRange(75, 100);
                            success = copyObbFiles(packageCopier, packageName, callback);
                        }
                        if (success) {
                            // The plugin and its record are stored only after every copy has
                            // succeeded, so a failed install leaves isInstalled false.
                            pluginRegistry.addPlugin(packageName, apkPkg);
                            InstalledPackageManager.getInstance(context).addPackageInfo(
                                    packageName, true, false, info.sourceDir, is64Bit, dependsPlayGames, 0L, "");
                            // Native libraries and dex optimization follow in PostInstallState.
                            postInstall(packageName);
                            ret = 1;
                        }
                    } else {
                        Logger.error(TAG, "createPackageParser is failed: %s", packageName);
                    }
                }
                try {
                    if (1 == ret) {
                        // Callbacks fire before the task is removed. That way isPending and
                        // getInstallProgress still see it (at 100) instead of no task.
                        callback.onFinished(packageName);
                    } else {
                        // ret is -2 for an invalid APK file or -110 for a failed parse or copy.
                        callback.onError(packageName, ret);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "install callback exception", e);
                }
                synchronized (installQueue) {
                    // Removed after the callbacks and after postInstall has queued the package, so
                    // isPending never shows a gap between the two queues.
                    installQueue.remove(task);
                }
                // Each attempt ends here, success or not, and DisconnectedState then picks the
                // next task or binds for optimization.
                transitionTo(disconnectedState);
            }
        }

        private class PostInstallState extends BaseState {
            @Override
            public void enter() {
                // Paused: the setting stays queued and the machine stays in this state.
                if (paused) {
                    Logger.info(TAG, "ignore dex optimization due to deactivate");
                    return;
                }

                if (postInstallQueue.isEmpty()) {
                    transitionTo(disconnectedState);
                    return;
                }

                // remove on the synchronized list takes the head atomically, so isPending sees the
                // setting either here or in currentPostInstall.
                final InstalledPackageManager.PackageSetting setting = postInstallQueue.remove(0);
                currentPostInstall = Optional.of(setting);
                PluginEnvironment.makePluginEnvironment(setting.packageName);
                InstallCallback callback = new InstallCallback(null);
                setting.obj = callback;
                int uid = UidRegistry.INSTANCE.getUid(setting.packageName);
                // The plugin is parsed again from the base APK inside its plugin environment and
                // replaces the registration made at install time.
                PluginPackage apkPkg = pluginRegistry.parsePlugin(context, PluginEnvironment.getBaseApkFile(setting.packageName), true, uid);
                pluginRegistry.addPlugin(setting.packageName, apkPkg);
                callback.reportProgress(setting.packageName, 0);
                callback.reportProgress(setting.packageName, 10);
                // The post-install phase restarts at 0. Native libraries take 10 to 30. Dex
                // optimization reports no progress of its own, so the bar jumps from 30 to 90 and
                // then 100 when it finishes.
                callback.setProgressRange(10, 30);
                copyNativeLibs(packageCopier, setting.packageName, callback);
                callback.reportProgress(setting.packageName, 30);
                // This callback ends the post-install. Either outcome clears the stored package
                // data, sets connected, clears currentPostInstall and sends DRIVE, so
                // DisconnectedState moves to IdleState and unbinds.
                runDexOptimization(dexOptimizer, setting.packageName, new InstallationCallback.Stub() {
                    @Override
                    public void onProgress(String packageName, int progress) throws RemoteException {
                    }

                    @Override
                    public void onFinished(String packageName) throws RemoteException {
                        PackageManagerHelper.getInstance().setPackageData(setting.packageName, null);
                        Logger.debug(TAG, "finish post installation: %s", setting.packageName);
                        InstalledPackageManager.getInstance(context).onDex2OatDone(setting.packageName, true);
                        callback.reportProgress(setting.packageName, 90);
                        callback.reportProgress(setting.packageName, 100);
                        // Sends ACTION_PACKAGE_ADDED a second time, now after optimization,
                        // through InstallCallback.onFinished. That callback has no client.
                        callback.onFinished(setting.packageName);
                        IOHook.startDexOverride(setting.packageName);
                        connected = true;
                        currentPostInstall = Optional.absent();
                        stateMachine.sendMessage(DRIVE);
                    }

                    @Override
                    public void onError(String packageName, int error) throws RemoteException {
                        PackageManagerHelper.getInstance().setPackageData(setting.packageName, null);
                        Logger.debug(TAG, "failed post installation: %s", setting.packageName);
                        callback.onError(setting.packageName, error);
                        connected = true;
                        currentPostInstall = Optional.absent();
                        stateMachine.sendMessage(DRIVE);
                    }
                });
                // The machine does not wait for optimization. Install tasks can run meanwhile, and
                // currentPostInstall keeps DisconnectedState from binding again until the callback
                // fires.
                transitionTo(disconnectedState);
            }
        }

        private class IdleState extends BaseState {
            @Override
            public void enter() {
                // Runs whenever a finished optimization brings the machine here, before the
                // service is released.
                PluginPackageManager.getInstance().removeInvalidPackages();
                scheduleDisconnect();
            }
        }

        /**
         * Unbinds if bound and clears the optimizer and connected. The actual return to
         * DisconnectedState happens 2000 ms later, when DISCONNECT_TIMEOUT arrives.
         */
        private void scheduleDisconnect() {
            try {
                if (serviceConnection.isPresent()) {
                    context.unbindService(serviceConnection.get());
                    serviceConnection = Optional.absent();
                }
            } catch (Exception e) {
                Logger.warn(TAG, "disconnect error %s", e);
            } finally {
                // Cleared even if unbinding throws, so no later step calls a released binder.
                dexOptimizer = null;
            }
            connected = false;
            handler.postDelayed(disconnectTimeoutRunnable, 2000L);
        }

        // Installing pauses while the main process is active and resumes once it is inactive.

        private boolean paused;
        /**
         * Sets paused before the message, so the states see it on their next entry or DRIVE.
         */
        private Runnable pauseRunnable = new Runnable() {
            @Override
            public void run() {
                paused = true;
                Logger.debug(TAG, "pauseInstallRunnable");
                sendMessage(ACTIVITY_PAUSE);
            }
        };

        private Runnable resumeRunnable = new Runnable() {
            @Override
            public void run() {
                // Clears paused, then sends DRIVE so queued work starts again.
                paused = false;
                Logger.debug(TAG, "resumeInstallRunnable");
                sendMessage(DRIVE);
            }
        };

        /**
         * Debounced by 2000 ms. Each event cancels both pending runnables. For example, active at
         * 0 s and inactive at 1 s cancels the pause, so resume runs at 3 s and paused never
         * becomes true.
         */
        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onMainProcessActive(FlagHolder holder) {
            if (holder.getFlag()) {
                handler.removeCallbacks(resumeRunnable);
                handler.removeCallbacks(pauseRunnable);
                handler.postDelayed(pauseRunnable, 2000L);
            } else {
                handler.removeCallbacks(resumeRunnable);
                handler.removeCallbacks(pauseRunnable);
                handler.postDelayed(resumeRunnable, 2000L);
            }
        }
    }

    /**
     * Connects the bound service to the machine: a connection sends CONNECTED, and the service's
     * death sends DISCONNECT_TIMEOUT to reset it.
     */
    private class InstallServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            Logger.debug(TAG, "onServiceConnected: %s, %s", componentName, iBinder);
            dexOptimizer = IDexOptimizationService.Stub.asInterface(iBinder);
            stateMachine.sendMessage(InstallStateMachine.CONNECTED);
            try {
                // If the service process dies, DISCONNECT_TIMEOUT takes the machine straight back
                // to DisconnectedState, and queued work restarts from there.
                iBinder.linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        Logger.debug(TAG, "binderDied");
                        stateMachine.sendMessage(InstallStateMachine.DISCONNECT_TIMEOUT);
                    }
                }, 0);
            } catch (RemoteException e) {
                Logger.error(TAG, "linkToDeath exception", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            Logger.debug(TAG, "onServiceDisconnected: %s", componentName);
            // Clears the connection under installQueue's monitor and wakes one thread waiting on
            // that monitor, if there is one.
            synchronized (installQueue) {
                serviceConnection = Optional.absent();
                installQueue.notify();
            }
        }
    }
}
