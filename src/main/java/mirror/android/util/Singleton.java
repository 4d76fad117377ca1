/*
 * Binds get and mInstance of android.util.Singleton, both used on a given Singleton instance.
 */
package mirror.android.util;

import mirror.RefClass;
import mirror.RefMethod;
import mirror.RefObject;

/** android.util.Singleton. */
public class Singleton {
    public static Class<?> TYPE = RefClass.load(Singleton.class, "android.util.Singleton");
    public static RefMethod<Object> get;
    public static RefObject<Object> mInstance;
}
