/*
 * Records its lifecycle in static fields that tests read: the last created instance, a count of
 * start commands and whether it was destroyed. Every bind returns the same Binder, so a test can
 * compare what it got by identity.
 */
package com.qihoo.safe.clonemaster.core.activity.clone;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/** The test clone's service: counts its starts and hands out one binder. */
public class CloneService extends Service {
    public static final Binder BINDER = new Binder();
    public static CloneService created;
    public static int starts;
    public static boolean destroyed;

    @Override
    public void onCreate() {
        created = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        starts++;
        // Not sticky: a killed service is not restarted with a null intent, which would add starts
        // the test did not make.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return BINDER;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
    }
}
