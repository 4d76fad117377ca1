/*
 * Binds android.os.Handler's mCallback field, read or replaced on a given handler instance.
 */
package mirror.android.os;

import mirror.RefClass;
import mirror.RefObject;

/** android.os.Handler: its callback. */
public class Handler {
    public static Class<?> TYPE = RefClass.load(Handler.class, "android.os.Handler");
    public static RefObject<android.os.Handler.Callback> mCallback;
}
