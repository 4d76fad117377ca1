/*
 * Binds android.app.ContextImpl's mBasePackageName field and its static
 * createAppContext(ActivityThread, LoadedApk), with those two types named by string and the method
 * invoked with no receiver.
 */
package mirror.framework.app;

import android.content.Context;

import mirror.MethodReflectParams;
import mirror.RefClass;
import mirror.RefObject;
import mirror.RefStaticMethod;

/** Hidden members of android.app.ContextImpl. */
public class ContextImplRef {
    public static Class<?> TYPE = RefClass.load(ContextImplRef.class, "android.app.ContextImpl");
    public static RefObject<String> mBasePackageName;
    @MethodReflectParams({"android.app.ActivityThread", "android.app.LoadedApk"})
    public static RefStaticMethod<Context> createAppContext;
}
