/*
 * Binds the static asInterface(IBinder) of android.content.ContentProviderNative by exact
 * signature; call(binder) runs it without a receiver and returns the result as IInterface.
 */
package mirror.android.content;

import android.os.IBinder;
import android.os.IInterface;

import mirror.MethodParams;
import mirror.RefClass;
import mirror.RefStaticMethod;

/** android.content.ContentProviderNative: a provider binder as IContentProvider. */
public class IContentProvider {
    public static Class<?> TYPE = RefClass.load(IContentProvider.class, "android.content.ContentProviderNative");
    @MethodParams({IBinder.class})
    public static RefStaticMethod<IInterface> asInterface;
}
