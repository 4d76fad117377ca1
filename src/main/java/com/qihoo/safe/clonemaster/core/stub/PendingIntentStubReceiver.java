/*
 * Receives a broadcast that wraps a target intent, rewrites that intent with BroadcastRedirector
 * and sends the result with sendBroadcast. A static flag set through setEnabled makes it ignore
 * every broadcast when false.
 */
package com.qihoo.safe.clonemaster.core.stub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.qihoo.safe.clonemaster.core.broadcast.BroadcastRedirector;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.install.IntentClassLoaders;

public class PendingIntentStubReceiver extends BroadcastReceiver {

    private static final String TAG = PendingIntentStubReceiver.class.getSimpleName();

    /**
     * Shared by all instances in the process; stays true until setEnabled(false) is called.
     */
    private static boolean enabled = true;


    public static void setEnabled(boolean enabled) {
        Logger.debug(TAG, "setEnable: %b", enabled);
        PendingIntentStubReceiver.enabled = enabled;
    }




    @Override
    public void onReceive(Context context, Intent intent) {

        if (!enabled) {
            return;
        }

        Intent targetIntent = intent.getParcelableExtra("com.qihoo.safe.clonemaster.core.EXTRA_TARGET_INTENT");
        // A missing target intent is only logged, and nothing is sent.
        if (targetIntent != null) {


            // The redirected intent, not the original target, is the one broadcast below.
            Intent newIntent = BroadcastRedirector.redirectIntent(targetIntent);


            // The loader is chosen from the target intent but set on the incoming intent, and only
            // when one is found.
            ClassLoader classLoader = IntentClassLoaders.loaderForReceiver(targetIntent);
            if (classLoader != null) {
                intent.setExtrasClassLoader(classLoader);
            }


            Logger.debug(TAG, "[PendingIntent] handlePendingIntent (receiver): %s -> %s", targetIntent, newIntent);
            context.sendBroadcast(newIntent);
        } else {
            Logger.error(TAG, "[PendingIntent] handlePendingIntent (receiver) but target");
        }
    }
}
