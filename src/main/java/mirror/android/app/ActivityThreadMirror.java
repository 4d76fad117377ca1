/*
 * Binds the static currentActivityThread and the per-instance getProcessName of
 * android.app.ActivityThread, plus four fields of its nested ActivityClientRecord.
 */
package mirror.android.app;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.IBinder;

import mirror.RefClass;
import mirror.RefMethod;
import mirror.RefObject;
import mirror.RefStaticMethod;

public class ActivityThreadMirror {
    public static Class<?> TYPE = RefClass.load(ActivityThreadMirror.class, "android.app.ActivityThread");
    public static RefStaticMethod<Object> currentActivityThread;
    public static RefMethod<String> getProcessName;

    public static class ActivityClientRecord {
        /**
         * The nested class is named in binary form with a dollar sign, as Class.forName requires;
         * its fields are read on each record object.
         */
        public static Class<?> TYPE = RefClass.load(ActivityClientRecord.class,
                "android.app.ActivityThread$ActivityClientRecord");
        public static RefObject<Object> packageInfo;
        public static RefObject<Intent> intent;
        public static RefObject<IBinder> token;
        public static RefObject<ActivityInfo> activityInfo;
    }
}
