/*
 * Turns received broadcasts into a package-manager refresh that runs on the main thread one second
 * later. The handler is static and is made by the first receiver constructed; each broadcast
 * cancels the pending refresh before posting a new one.
 */
package com.qihoo.safe.clonemaster.core.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.install.PackageManagerHelper;

public class PluginBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = PluginBroadcastReceiver.class.getSimpleName();

    private static Handler handler;
    private static Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            PackageManagerHelper.getInstance().refresh();
        }
    };

    public PluginBroadcastReceiver() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug(TAG, "onReceive: %s", intent);

        // coalesce bursts of broadcasts into a single delayed refresh
        handler.removeCallbacks(refreshTask);
        // Broadcasts at 0, 300 and 800 ms yield a single refresh at 1800 ms.
        handler.postDelayed(refreshTask, 1000);
    }
}
