/*
 * Declares a RefConstructor for android.content.pm.UserInfo with (int, String, int) and binds its
 * static FLAG_PRIMARY, read with get() and no instance.
 */
package mirror.android.content.pm;

import mirror.MethodParams;
import mirror.RefClass;
import mirror.RefConstructor;
import mirror.RefStaticInt;

/** android.content.pm.UserInfo. */
public class UserInfo {
    public static Class<?> TYPE = RefClass.load(UserInfo.class, "android.content.pm.UserInfo");
    @MethodParams({int.class, String.class, int.class})
    public static RefConstructor<Object> ctor;
    public static RefStaticInt FLAG_PRIMARY;
}
