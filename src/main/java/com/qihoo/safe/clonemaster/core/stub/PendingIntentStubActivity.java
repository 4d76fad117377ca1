/*
 * Unwraps an activity launch carried in a proxy intent, starts the target through ProcessRegistry
 * and closes itself immediately. A process-wide static flag set through setEnabled can turn the
 * forwarding off.
 */
package com.qihoo.safe.clonemaster.core.stub;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.qihoo.safe.clonemaster.core.activity.ProcessRegistry;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.install.IntentClassLoaders;

/**
 * Handle and convert virtual intent to real.
 */
public class PendingIntentStubActivity extends Activity {

    private static final String TAG = PendingIntentStubActivity.class.getSimpleName();


    /**
     * Static, so one value covers every instance in the process; defaults to true.
     */
    private static boolean enabled = true;


    public static void setEnabled(boolean enabled) {
        Logger.debug(TAG, "setEnable: %b", enabled);
        PendingIntentStubActivity.enabled = enabled;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // finish() runs before the enabled check, so the activity closes even when forwarding is
        // off or the record is empty.
        finish();

        if (!enabled) {
            return;
        }

        Intent proxyIntent = getIntent();


        ActivityStubRecord stubRecord = new ActivityStubRecord(proxyIntent);
        if (stubRecord.intent == null) {
            Logger.error(TAG, "[PendingIntent] handlePendingIntent (activity) but no record");
            return;
        }


        // The loader is chosen from the target intent and is applied only when one is found.
        ClassLoader classLoader = IntentClassLoaders.loaderForActivity(stubRecord.intent);
        if (classLoader != null) {
            proxyIntent.setExtrasClassLoader(classLoader);
        }


        int requestCode = proxyIntent.getIntExtra("com.qihoo.safe.clonemaster.core.EXTRA_REQUEST_CODE", -1);
        Logger.debug(TAG, "[PendingIntent] handlePendingIntent (activity): %s, %s, %d", proxyIntent, stubRecord, requestCode);
        // FLAG_ACTIVITY_FORWARD_RESULT passes result handling on to the target, and
        // FLAG_ACTIVITY_NEW_TASK allows the start in a new task. A missing request code is passed
        // as -1.
        stubRecord.intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        stubRecord.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ProcessRegistry.INSTANCE.startActivity(stubRecord.intent, null, null, null, requestCode);
    }
}
