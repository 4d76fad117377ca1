/*
 * Binds the static IActivityTaskManagerSingleton field of android.app.ActivityTaskManager,
 * accessed through get() and set(value) with no instance needed.
 */
package mirror.android.app;

import mirror.RefClass;
import mirror.RefStaticObject;

/** android.app.ActivityTaskManager (SDK 29+): the process's IActivityTaskManager singleton. */
public class ActivityTaskManager {
    public static Class<?> TYPE = RefClass.load(ActivityTaskManager.class, "android.app.ActivityTaskManager");
    public static RefStaticObject<Object> IActivityTaskManagerSingleton;
}
