package mirror.android.app.servertransaction;

import android.os.IBinder;

import java.util.List;

import mirror.RefClass;
import mirror.RefObject;

/** android.app.servertransaction.ClientTransaction (SDK 28+): the items of an EXECUTE_TRANSACTION and their activity. */
public class ClientTransaction {
    public static Class<?> TYPE = RefClass.load(ClientTransaction.class, "android.app.servertransaction.ClientTransaction");
    public static RefObject<List<Object>> mActivityCallbacks;
    public static RefObject<IBinder> mActivityToken;
}
