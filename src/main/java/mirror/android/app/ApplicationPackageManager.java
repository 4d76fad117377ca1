/*
 * Binds the mPM field of android.app.ApplicationPackageManager, read or replaced on a given
 * package manager instance.
 */
package mirror.android.app;

import mirror.RefClass;
import mirror.RefObject;

/** android.app.ApplicationPackageManager: a context's IPackageManager. */
public class ApplicationPackageManager {
    public static Class<?> TYPE = RefClass.load(ApplicationPackageManager.class, "android.app.ApplicationPackageManager");
    public static RefObject<Object> mPM;
}
