/*
 * Binds android.app.ActivityClient's static getInstance and its finishActivity(IBinder, int,
 * Intent, int); call finishActivity on the object getInstance returns, with the result cast to
 * Boolean.
 */
package mirror.framework.app;

import android.content.Intent;
import android.os.IBinder;

import mirror.MethodParams;
import mirror.RefClass;
import mirror.RefMethod;
import mirror.RefStaticMethod;

/** android.app.ActivityClient: activity calls to the system by token. */
public class ActivityClientRef {
    public static Class<?> TYPE = RefClass.load(ActivityClientRef.class, "android.app.ActivityClient");
    public static RefStaticMethod<Object> getInstance;
    @MethodParams({IBinder.class, int.class, Intent.class, int.class})
    public static RefMethod<Boolean> finishActivity;
}
