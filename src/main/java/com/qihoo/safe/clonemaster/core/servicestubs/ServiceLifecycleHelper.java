/*
 * Delivers service lifecycle events to an application thread by calling its create, bind, unbind,
 * start-argument and stop methods through mirror reflection handles. Each method compares
 * Build.VERSION.SDK_INT with fixed thresholds and picks the handle and argument list that match
 * that level. The token argument identifies the target service in every call, and none of the
 * methods returns a value.
 */
package com.qihoo.safe.clonemaster.core.servicestubs;

import android.app.ServiceStartArgs;
import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.Collections;

import mirror.android.app.AppThreadApi15;
import mirror.android.app.AppThreadApi19;
import mirror.android.app.AppThreadLegacy;
import mirror.android.content.res.CompatibilityInfoHolder;

// Calls the application thread's service callbacks with the signature of the running API level.
public class ServiceLifecycleHelper {

    /**
     * From KitKat, processState is passed after the default compatibility info; API 15 to 18 omit
     * processState, and older levels send only the token and info.
     */
    public static void scheduleCreateService(IInterface appThread, IBinder token, ServiceInfo info, int processState) throws RemoteException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppThreadApi19.scheduleCreateService.call(appThread, token, info, CompatibilityInfoHolder.DEFAULT_COMPATIBILITY_INFO.get(), processState);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            AppThreadApi15.scheduleCreateService.call(appThread, token, info, CompatibilityInfoHolder.DEFAULT_COMPATIBILITY_INFO.get());
        } else {
            AppThreadLegacy.scheduleCreateService.call(appThread, token, info);
        }
    }

    public static void scheduleBindService(IInterface appThread, IBinder token, Intent intent, boolean rebind, int processState) throws RemoteException {
        // For example, SDK 34 sends six arguments with 0L last, SDK 19 to 33 send five, and older
        // levels drop processState.
        if (Build.VERSION.SDK_INT >= 34) {
            // from API 34 a bind sequence number follows
            AppThreadApi19.scheduleBindService.call(appThread, token, intent, rebind, processState, 0L);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppThreadApi19.scheduleBindService.call(appThread, token, intent, rebind, processState);
        } else {
            AppThreadLegacy.scheduleBindService.call(appThread, token, intent, rebind);
        }
    }

    /**
     * Uses one legacy signature at every API level, so no version check is made here.
     */
    public static void scheduleUnbindService(IInterface appThread, IBinder token, Intent intent) throws RemoteException {
        AppThreadLegacy.scheduleUnbindService.call(appThread, token, intent);
    }

    /**
     * taskRemoved is sent only from API 15; at API 26 and above, all four values go into a single
     * ServiceStartArgs inside a one-element ParceledListSlice.
     */
    public static void scheduleServiceArgs(IInterface appThread, IBinder token, boolean taskRemoved, int startId, int flags, Intent args) throws RemoteException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // from API 26 the arguments come as a list of ServiceStartArgs
            AppThreadApi15.scheduleServiceArgs.call(appThread, token, new ParceledListSlice<>(
                    Collections.singletonList(new ServiceStartArgs(taskRemoved, startId, flags, args))));
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            AppThreadApi15.scheduleServiceArgs.call(appThread, token, taskRemoved, startId, flags, args);
        } else {
            AppThreadLegacy.scheduleServiceArgs.call(appThread, token, startId, flags, args);
        }
    }

    public static void scheduleStopService(IInterface appThread, IBinder token) throws RemoteException {
        AppThreadLegacy.scheduleStopService.call(appThread, token);
    }
}
