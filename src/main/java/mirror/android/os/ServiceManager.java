/*
 * Binds the static sCache map of android.os.ServiceManager; get() returns the map object itself,
 * so changes to it reach the real class.
 */
package mirror.android.os;

import android.os.IBinder;

import java.util.Map;

import mirror.RefClass;
import mirror.RefStaticObject;

/** android.os.ServiceManager: its cache of service binders. */
public class ServiceManager {
    public static Class<?> TYPE = RefClass.load(ServiceManager.class, "android.os.ServiceManager");
    public static RefStaticObject<Map<String, IBinder>> sCache;
}
