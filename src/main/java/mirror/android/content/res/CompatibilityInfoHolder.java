/*
 * Binds the static DEFAULT_COMPATIBILITY_INFO field of android.content.res.CompatibilityInfo, read
 * or replaced with get() and set(value) without an instance.
 */
package mirror.android.content.res;

import mirror.RefClass;
import mirror.RefStaticObject;

/** android.content.res.CompatibilityInfo. */
public class CompatibilityInfoHolder {
    public static Class<?> TYPE = RefClass.load(CompatibilityInfoHolder.class, "android.content.res.CompatibilityInfo");
    public static RefStaticObject<Object> DEFAULT_COMPATIBILITY_INFO;
}
