/*
 * Binds five service scheduling methods of android.app.IApplicationThread without parameter lists,
 * so every overload is kept and pick selects one by argument count and types.
 */
package mirror.android.app;

import mirror.RefClass;
import mirror.RefMethod;

/** android.app.IApplicationThread: the service calls in their oldest forms. */
public class AppThreadLegacy {
    public static Class<?> TYPE = RefClass.load(AppThreadLegacy.class, "android.app.IApplicationThread");
    public static RefMethod<Void> scheduleCreateService;
    public static RefMethod<Void> scheduleBindService;
    public static RefMethod<Void> scheduleUnbindService;
    public static RefMethod<Void> scheduleServiceArgs;
    public static RefMethod<Void> scheduleStopService;
}
