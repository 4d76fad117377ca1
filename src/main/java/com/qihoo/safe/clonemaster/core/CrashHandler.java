/*
 * Logs a crash reported for a clone package and broadcasts a crash intent that carries the package
 * and the current process name. The intent is limited to the host package. A single static
 * instance is handed out by getInstance.
 */
package com.qihoo.safe.clonemaster.core;

import android.content.Context;
import android.content.Intent;

import com.qihoo.safe.clonemaster.core.bootstrap.PluginProcessManager;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.core.ProcessHelper;
import com.qihoo.safe.clonemaster.core.install.PackageManagerHelper;

/**
 * Reports a clone's crash in its stub process to the engine's activity manager (ACTION_CRASH), which
 * stops the package's services and refuses to restart a process that keeps crashing.
 */
public class CrashHandler {
    private static final String TAG = CrashHandler.class.getSimpleName();
    private static final CrashHandler INSTANCE = new CrashHandler();

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void handleCrash(String packageName, Throwable e) {
        Logger.error(TAG, "crash of " + packageName, e);
        Context context = PackageManagerHelper.getInstance().getHostContext();
        // Prefers the process name that the plugin process manager recorded for this stub process;
        // when it has no record, ProcessHelper's name for the running process is used instead.
        String processName = PluginProcessManager.getInstance().getProcessInfo() != null
                ? PluginProcessManager.getInstance().getProcessInfo().processName : ProcessHelper.getProcessName();
        Intent intent = new Intent("com.qihoo.safe.clonemaster.core.ACTION_CRASH");
        // setPackage limits delivery to receivers inside the host app, so other installed apps
        // never receive the crash intent.
        intent.setPackage(context.getPackageName());
        intent.putExtra("com.qihoo.safe.clonemaster.core.EXTRA_PACKAGE", packageName);
        intent.putExtra("com.qihoo.safe.clonemaster.core.EXTRA_PROCESS_NAME", processName);
        context.sendBroadcast(intent);
    }
}
