/*
 * Binds hidden android.app.ActivityThread members and three related framework classes, with each
 * nested holder naming its own real class. Annotated methods are fixed to one parameter list;
 * getApplicationThread and getInstrumentation declare none, so pick chooses among their overloads
 * at call time.
 */
package mirror.framework.app;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.os.IBinder;

import mirror.MethodParams;
import mirror.MethodReflectParams;
import mirror.RefClass;
import mirror.RefMethod;
import mirror.RefObject;

/** Hidden members of android.app.ActivityThread. */
public class ActivityThreadRef {
    public static Class<?> TYPE = RefClass.load(ActivityThreadRef.class, "android.app.ActivityThread");
    @MethodParams({IBinder.class, String.class, int.class, int.class, Intent.class})
    public static RefMethod<Void> sendActivityResult;
    @MethodParams({ApplicationInfo.class})
    public static RefMethod<Object> getPackageInfoNoCheck;
    public static RefMethod<IBinder> getApplicationThread;
    /**
     * Named types resolve through Class.forName without initialization, and the three "boolean"
     * entries resolve to boolean.class, so all six must match the real method exactly.
     */
    @MethodReflectParams({"android.content.Context", "android.app.ContentProviderHolder", "android.content.pm.ProviderInfo",
            "boolean", "boolean", "boolean"})
    public static RefMethod<Object> installProvider;
    /**
     * These fields are read on an ActivityThread instance; mAllApplications yields the real list
     * object, so edits to it reach the thread.
     */
    public static RefObject<Application> mInitialApplication;
    public static RefObject<Object> mBoundApplication;
    public static RefObject<java.util.List<Application>> mAllApplications;
    public static RefMethod<android.app.Instrumentation> getInstrumentation;

    /** android.app.ContentProviderHolder: the provider's IContentProvider. */
    public static class ContentProviderHolder {
        public static Class<?> TYPE = RefClass.load(ContentProviderHolder.class, "android.app.ContentProviderHolder");
        public static RefObject<android.os.IInterface> provider;
        public static RefObject<ProviderInfo> info;
    }

    /** android.app.ActivityThread.AppBindData: what the process was bound to. */
    public static class AppBindData {
        /**
         * The nested class is given in binary form with a dollar sign, as Class.forName expects.
         */
        public static Class<?> TYPE = RefClass.load(AppBindData.class, "android.app.ActivityThread$AppBindData");
        public static RefObject<String> processName;
    }

    /** android.app.LoadedApk: a package's code and resources in this process. */
    public static class LoadedApk {
        /**
         * mApplication and getClassLoader act on a given LoadedApk object.
         */
        public static Class<?> TYPE = RefClass.load(LoadedApk.class, "android.app.LoadedApk");
        public static RefObject<Application> mApplication;
        public static RefMethod<ClassLoader> getClassLoader;
    }

}
