/*
 * Binds getRunningAppProcesses of android.app.IActivityManager; call it on an object implementing
 * that interface, and the result is cast unchecked to the list type.
 */
package mirror.android.app;

import android.app.ActivityManager;

import java.util.List;

import mirror.RefClass;
import mirror.RefMethod;

/** IActivityManager#getRunningAppProcesses on the activity service object. */
public class TaskRecord {
    public static Class<?> TYPE = RefClass.load(TaskRecord.class, "android.app.IActivityManager");
    public static RefMethod<List<ActivityManager.RunningAppProcessInfo>> getRunningAppProcesses;
}
