package mirror.android.app;

import mirror.RefClass;
import mirror.RefMethod;

/** android.app.IApplicationThread: service calls that take a process state (API 19 and later). */
public class AppThreadApi19 {
    public static Class<?> TYPE = RefClass.load(AppThreadApi19.class, "android.app.IApplicationThread");
    public static RefMethod<Void> scheduleCreateService;
    public static RefMethod<Void> scheduleBindService;
}
