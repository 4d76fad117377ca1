/*
 * Fans each activity lifecycle event out to every registered ActivityCallback. register and
 * unregister key callbacks by their binder while holding a lock on the map. Each notify method
 * copies the values under that lock and then calls the callbacks outside it, so a callback may
 * register or unregister without disturbing the running loop. A RemoteException from one callback
 * is logged and the remaining callbacks are still called.
 */
package com.qihoo.safe.clonemaster.core.activity;

import android.content.ComponentName;
import android.os.IBinder;
import android.os.RemoteException;

import com.qihoo.safe.clonemaster.core.broadcast.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class ActivityCallbackList {
    private static final String TAG = ActivityCallbackList.class.getSimpleName();
    /**
     * Keyed by asBinder(), so two Proxies for the same remote receiver share one entry.
     */
    private final HashMap<IBinder, ActivityCallback> callbacks;

    /**
     * activity callback list 构造函数:以 binder 为键保存 {@link ActivityCallback}.
     */
    ActivityCallbackList() {
        this.callbacks = new HashMap<IBinder, ActivityCallback>();
    }

    /**
     * 将一个 {@link ActivityCallback} 以其 binder 为键加入回调表
     */
    boolean register(ActivityCallback activityCallback) {
        synchronized (callbacks) {
            // put replaces any callback already stored under the same binder, and the method
            // returns true in every case.
            callbacks.put(activityCallback.asBinder(), activityCallback);

            return true;
        }
    }

    /**
     * 将 {@link ActivityCallback} 从回调表移除
     */
    boolean unregister(ActivityCallback activityCallback) {
        synchronized (callbacks) {
            // Returns false when nothing was registered for this binder.
            return (callbacks.remove(activityCallback.asBinder()) != null);
        }
    }

    private Set<ActivityCallback> snapshotCallbacks() {
        synchronized (callbacks) {
            // The copy lets callbacks run, and possibly block on a transaction, without the lock
            // being held.
            return new HashSet<ActivityCallback>(callbacks.values());
        }
    }

    void onActivityCreated(ComponentName componentName, int flag) {
        Iterator<ActivityCallback> iterator = snapshotCallbacks().iterator();

        while (iterator.hasNext()) {
            try {
                iterator.next().onActivityCreated(componentName, flag);
            } catch (RemoteException e) {
                Logger.debug(TAG, "onActivityCreated RemoteException %s", e, e.toString());
            }
        }
    }

    void onActivityResumed(ComponentName componentName, int flag) {
        Iterator<ActivityCallback> iterator = snapshotCallbacks().iterator();

        while (iterator.hasNext()) {
            try {
                iterator.next().onActivityResumed(componentName, flag);
            } catch (RemoteException e) {
                Logger.debug(TAG, "onActivityResumed RemoteException %s", e, e.toString());
            }
        }
    }

    void onActivityPaused(ComponentName componentName, int flag) {
        Set<ActivityCallback> set;

        synchronized (callbacks) {
            // Builds the same snapshot as snapshotCallbacks, but inline.
            set = new HashSet<ActivityCallback>(callbacks.values());
        }

        for (ActivityCallback activityCallback : set) {
            try {
                activityCallback.onActivityPaused(componentName, flag);
            } catch (RemoteException e) {
                Logger.debug(TAG, "onActivityPaused RemoteException %s", e, e.toString());
            }
        }
    }

    void onActivityDestroyed(ComponentName componentName, int flag) {
        Iterator<ActivityCallback> iterator = snapshotCallbacks().iterator();

        while (iterator.hasNext()) {
            try {
                iterator.next().onActivityDestroyed(componentName, flag);
            } catch (RemoteException e) {
                Logger.debug(TAG, "onActivityDestroyed RemoteException %s", e, e.toString());
            }
        }
    }

}
