package com.qihoo.safe.clonemaster.core.activity;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.SparseArray;
import android.util.SparseBooleanArray;

import com.qihoo.safe.clonemaster.core.broadcast.Logger;

import java.util.HashSet;
import java.util.Set;

/**
 * Static receivers of the clones: a broadcast the host received for one of them (ReceiverManager) is
 * held open and handed to the activity manager to run in the clone's process, and finished when the
 * clone reports back (broadcastFinish) or after a timeout.
 */
class ActivityCoordinator {
    private static final String TAG = ActivityCoordinator.class.getSimpleName();
    private static final long RECEIVER_TIMEOUT = 10000;
    private static ActivityCoordinator instance;

    private final PluginActivityManager activityManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final SparseArray<BroadcastReceiver.PendingResult> pendingResults = new SparseArray<BroadcastReceiver.PendingResult>();
    /** The ids of the pending broadcasts that are ordered, whose result the clone's receiver sets. */
    private final SparseBooleanArray ordered = new SparseBooleanArray();
    private final Set<String> disabledPackages = new HashSet<String>();
    private boolean dispatchEnabled = true;
    private int nextId;

    private ActivityCoordinator(PluginActivityManager activityManager) {
        this.activityManager = activityManager;
    }

    static void init(PluginActivityManager activityManager) {
        instance = new ActivityCoordinator(activityManager);
    }

    static ActivityCoordinator getInstance() {
        return instance;
    }

    /** Runs a clone's static receiver for a broadcast; result is finished when it is done. */
    void dispatch(ActivityInfo receiverInfo, Intent intent, BroadcastReceiver.PendingResult result,
                  boolean orderedBroadcast) {
        BroadcastFinishRequest request;
        synchronized (this) {
            if (!dispatchEnabled || disabledPackages.contains(receiverInfo.packageName)) {
                Logger.debug(TAG, "dispatch disabled: %s, %s", receiverInfo.name, intent);
                finish(result);
                return;
            }
            request = new BroadcastFinishRequest(++nextId);
            if (result != null) {
                pendingResults.put(request.id, result);
                ordered.put(request.id, orderedBroadcast);
            }
        }
        if (!activityManager.handleStaticBroadcast(receiverInfo, intent, request,
                SystemClock.uptimeMillis() + RECEIVER_TIMEOUT)) {
            finishBroadcast(request);
        }
    }

    /** The receiver runs now: its broadcast is finished at the latest after the timeout. */
    void notifyReceiver(int uid, ActivityInfo receiverInfo, final BroadcastFinishRequest request) {
        Logger.debug(TAG, "notifyReceiver: %d, %s, %s", uid, receiverInfo.name, request);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finishBroadcast(request);
            }
        }, RECEIVER_TIMEOUT);
    }

    /** The clone's receiver is done: finishes the host's broadcast with its result. */
    void finishBroadcast(BroadcastFinishRequest request) {
        BroadcastReceiver.PendingResult result;
        boolean orderedBroadcast;
        synchronized (this) {
            result = pendingResults.get(request.id);
            orderedBroadcast = ordered.get(request.id);
            pendingResults.remove(request.id);
            ordered.delete(request.id);
        }
        if (result != null) {
            if (orderedBroadcast) {
                result.setResult(request.resultCode, request.resultData, request.resultExtras);
                if (request.abortBroadcast) {
                    result.abortBroadcast();
                }
            }
            finish(result);
        }
    }

    synchronized void enablePackage(String packageName) {
        disabledPackages.remove(packageName);
    }

    synchronized void disablePackage(String packageName) {
        disabledPackages.add(packageName);
    }

    /** enabled: static broadcasts reach the clones (don't-disturb off, or the app in use). */
    synchronized void setNotDisturb(boolean enabled) {
        dispatchEnabled = enabled;
    }

    private static void finish(BroadcastReceiver.PendingResult result) {
        if (result != null) {
            result.finish();
        }
    }
}
