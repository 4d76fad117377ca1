/*
 * Binds two android.app.IActivityManager methods by exact signature, so the overload is fixed by
 * its parameters rather than chosen from the arguments; call them on an object implementing that
 * interface.
 */
package mirror.android.app;

import android.os.IBinder;

import mirror.MethodParams;
import mirror.RefClass;
import mirror.RefMethod;

/** android.app.IActivityManager: calls made on the activity manager by activity token. */
public class ActivityManagerHolder {
    public static Class<?> TYPE = RefClass.load(ActivityManagerHolder.class, "android.app.IActivityManager");
    @MethodParams({IBinder.class, boolean.class})
    public static RefMethod<Integer> getTaskForActivity;
    @MethodParams({IBinder.class, int.class})
    public static RefMethod<Void> setRequestedOrientation;
}
