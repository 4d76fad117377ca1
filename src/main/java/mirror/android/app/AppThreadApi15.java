package mirror.android.app;

import mirror.RefClass;
import mirror.RefMethod;

/** android.app.IApplicationThread: service calls with compatibility info and task-removed flag (API 15). */
public class AppThreadApi15 {
    public static Class<?> TYPE = RefClass.load(AppThreadApi15.class, "android.app.IApplicationThread");
    public static RefMethod<Void> scheduleCreateService;
    public static RefMethod<Void> scheduleServiceArgs;
}
