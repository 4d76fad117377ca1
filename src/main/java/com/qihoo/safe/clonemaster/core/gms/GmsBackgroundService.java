package com.qihoo.safe.clonemaster.core.gms;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps the host's GMS process alive while a clone's GMS process runs; the engine stops it when
 * that process dies.
 */
public class GmsBackgroundService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
