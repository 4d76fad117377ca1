/*
 * Binds members of android.app.ActivityThread. currentActivityThread and sPackageManager are
 * static and used without a receiver, while acquireExistingProvider, mInstrumentation and mH act
 * on a given instance. The acquireExistingProvider overload is picked from the arguments.
 */
package mirror.android.app;

import android.app.Instrumentation;
import android.os.Handler;

import mirror.RefClass;
import mirror.RefMethod;
import mirror.RefObject;
import mirror.RefStaticMethod;
import mirror.RefStaticObject;

/** android.app.ActivityThread: members the hooks read and replace. */
public class ActivityThread {
    public static Class<?> TYPE = RefClass.load(ActivityThread.class, "android.app.ActivityThread");
    public static RefStaticMethod<Object> currentActivityThread;
    public static RefMethod<Object> acquireExistingProvider;
    public static RefObject<Instrumentation> mInstrumentation;
    public static RefObject<Handler> mH;
    public static RefStaticObject<Object> sPackageManager;
}
