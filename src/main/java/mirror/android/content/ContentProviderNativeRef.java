/*
 * Binds the static asInterface(IBinder) of android.content.ContentProviderNative by exact
 * signature; call(binder) invokes it with no receiver.
 */
package mirror.android.content;

import android.os.IInterface;

import mirror.MethodParams;
import mirror.RefClass;
import mirror.RefStaticMethod;

public class ContentProviderNativeRef {
    public static Class<?> TYPE = RefClass.load(ContentProviderNativeRef.class, "android.content.ContentProviderNative");
    @MethodParams({android.os.IBinder.class})
    public static RefStaticMethod<IInterface> asInterface;
}
