/*
 * Binds the static asInterface(IBinder) of android.app.IApplicationThread's nested Stub, named in
 * binary form with a dollar sign; call(binder) runs it without a receiver.
 */
package reflection.android.app;

import android.os.IBinder;
import android.os.IInterface;

import mirror.MethodParams;
import mirror.RefClass;
import mirror.RefStaticMethod;

/** android.app.IApplicationThread.Stub: an application thread binder as IApplicationThread. */
public class ApplicationThreadStub {
    public static Class<?> TYPE = RefClass.load(ApplicationThreadStub.class, "android.app.IApplicationThread$Stub");
    @MethodParams({IBinder.class})
    public static RefStaticMethod<IInterface> asInterface;
}
