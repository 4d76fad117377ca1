package com.qihoo.safe.clonemaster.core.broadcast.servicestubs;

import android.content.Intent;
import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.reflect.MethodInvoker;

import mirror.android.app.ServiceManagerHolder;

/**
 * Calls into the system activity manager for a clone's records.
 */
public class ServiceStubs {
    private static final String TAG = ServiceStubs.class.getSimpleName();

    /**
     * Finishes the activity of the token with its result, through IActivityManager.finishActivity
     * (finishTask 0: the task stays). Failures are logged.
     */
    public static void finishActivity(IBinder token, int resultCode, Intent resultData) {
        try {
            MethodInvoker.invokeMethod(ServiceManagerHolder.getDefault.call(), "finishActivity",
                    new Object[]{token, resultCode, resultData, 0},
                    new Class[]{IBinder.class, int.class, Intent.class, int.class});
        } catch (Exception e) {
            Logger.error(TAG, "finishActivity exception", e);
        }
    }
}
