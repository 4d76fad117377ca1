/*
 * Binds the static asInterface(IBinder) of android.content.ContentProviderNative by exact
 * signature; call(binder) invokes it without a receiver and returns the result as IInterface.
 */
package mirror.framework.content;

import android.os.IBinder;
import android.os.IInterface;

import mirror.MethodParams;
import mirror.RefClass;
import mirror.RefStaticMethod;

/** android.content.ContentProviderNative: a provider binder as IContentProvider. */
public class ContentProviderRef {
    public static Class<?> TYPE = RefClass.load(ContentProviderRef.class, "android.content.ContentProviderNative");
    @MethodParams({IBinder.class})
    public static RefStaticMethod<IInterface> asInterface;
}
