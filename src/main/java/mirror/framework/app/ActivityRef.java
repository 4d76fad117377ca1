/*
 * Binds hidden android.app.Activity fields, each searched from Activity up its superclasses and
 * accessed per activity; mResultCode reads as an int, and a null boxed value gives 0.
 */
package mirror.framework.app;

import android.app.Activity;
import android.content.Intent;

import mirror.RefBoolean;
import mirror.RefClass;
import mirror.RefInt;
import mirror.RefObject;

/** Hidden fields of android.app.Activity. */
public class ActivityRef {
    public static Class<?> TYPE = RefClass.load(ActivityRef.class, "android.app.Activity");
    public static RefObject<Activity> mParent;
    public static RefBoolean mFinished;
    public static RefInt mResultCode;
    public static RefObject<Intent> mResultData;
    public static RefObject<android.app.Application> mApplication;
}
