package mirror.framework.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import mirror.MethodParams;
import mirror.RefClass;
import mirror.RefMethod;

/** Hidden members of android.app.Instrumentation. */
public class InstrumentationRef {
    public static Class<?> TYPE = RefClass.load(InstrumentationRef.class, "android.app.Instrumentation");
    /** Starts an activity for the result of the activity whose token is given (resultTo, requestCode). */
    @MethodParams({Context.class, IBinder.class, IBinder.class, Activity.class, Intent.class, int.class, Bundle.class})
    public static RefMethod<Object> execStartActivity;
}
