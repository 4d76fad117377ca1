/*
 * Binds every getList overload of android.content.pm.ParceledListSlice, called on a slice
 * instance, with a raw List result.
 */
package mirror.android.content.pm;

import java.util.List;

import mirror.RefClass;
import mirror.RefMethod;

/** android.content.pm.ParceledListSlice. */
public class ParceledListSlice {
    public static Class<?> TYPE = RefClass.load(ParceledListSlice.class, "android.content.pm.ParceledListSlice");
    public static RefMethod<List> getList;
}
