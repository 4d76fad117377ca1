/*
 * Binds the static IActivityManagerSingleton field of android.app.ActivityManager, read and
 * replaced via get() and set(value) without an instance.
 */
package mirror.android.app;

import mirror.RefClass;
import mirror.RefStaticObject;

/** android.app.ActivityManager: the process's IActivityManager singleton. */
public class ActivityManager {
    public static Class<?> TYPE = RefClass.load(ActivityManager.class, "android.app.ActivityManager");
    public static RefStaticObject<Object> IActivityManagerSingleton;
}
