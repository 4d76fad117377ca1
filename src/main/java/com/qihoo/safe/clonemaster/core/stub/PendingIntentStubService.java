/*
 * Unwraps a service start carried in a proxy intent, forwards the target to
 * ProcessRegistry.startServiceAsync and then stops itself. A static flag set through setEnabled
 * disables forwarding.
 */
package com.qihoo.safe.clonemaster.core.stub;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.qihoo.safe.clonemaster.core.activity.ProcessRegistry;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.install.IntentClassLoaders;

public class PendingIntentStubService extends Service {

    private static final String TAG = PendingIntentStubService.class.getSimpleName();


    private static boolean enabled = true;


    public static void setEnabled(boolean enabled) {
        Logger.debug(TAG, "setEnable: %b", enabled);
        PendingIntentStubService.enabled = enabled;
    }





    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind to this service.
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (!enabled) {
            // Every path returns START_NOT_STICKY, which asks the system not to recreate the
            // service after it is killed.
            return START_NOT_STICKY;
        }

        Intent targetIntent = intent.getParcelableExtra("com.qihoo.safe.clonemaster.core.EXTRA_TARGET_INTENT");



        // When a loader is found for the target, it is set on both the outer intent and the target
        // intent.
        ClassLoader classLoader = IntentClassLoaders.loaderForService(targetIntent);
        if (classLoader != null) {
            intent.setExtrasClassLoader(classLoader);
            targetIntent.setExtrasClassLoader(classLoader);
        }


        Logger.debug(TAG, "[PendingIntent] handlePendingIntent (service): %s -> %s", intent, targetIntent);
        ProcessRegistry.INSTANCE.startServiceAsync(this, targetIntent);

        // The service stops itself right after the handoff because it has no work of its own to
        // keep running.
        stopSelf();
        return START_NOT_STICKY;
    }
}
