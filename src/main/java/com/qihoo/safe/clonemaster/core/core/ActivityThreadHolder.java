/*
 * Lazily fetches the current ActivityThread through the mirror and keeps it, fetching again while
 * the result is null; getDefault returns 0.
 */
package com.qihoo.safe.clonemaster.core.core;

public class ActivityThreadHolder {
    private static Object activityThread;

    public static Object getActivityThread() {
        if (activityThread == null) {
            activityThread = mirror.android.app.ActivityThreadMirror.currentActivityThread.call();
        }
        return activityThread;
    }

    public static int getDefault() {
        return 0;
    }
}
