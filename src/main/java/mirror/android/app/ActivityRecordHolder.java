/*
 * Binds the mToken field, searched from android.app.Activity upward, and reads or writes it per
 * activity instance.
 */
package mirror.android.app;

import android.os.IBinder;

import mirror.RefClass;
import mirror.RefObject;

/** android.app.Activity: the activity's token. */
public class ActivityRecordHolder {
    public static Class<?> TYPE = RefClass.load(ActivityRecordHolder.class, "android.app.Activity");
    public static RefObject<IBinder> mToken;
}
