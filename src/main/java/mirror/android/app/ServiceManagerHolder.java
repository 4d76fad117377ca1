/*
 * Binds the static getDefault of android.app.ActivityManagerNative; call() with no arguments
 * invokes it without a receiver and returns an Object.
 */
package mirror.android.app;

import mirror.RefClass;
import mirror.RefStaticMethod;

/** The system activity manager proxy: ActivityManagerNative.getDefault(). */
public class ServiceManagerHolder {
    public static Class<?> TYPE = RefClass.load(ServiceManagerHolder.class, "android.app.ActivityManagerNative");
    public static RefStaticMethod<Object> getDefault;
}
