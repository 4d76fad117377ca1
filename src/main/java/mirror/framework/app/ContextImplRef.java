package mirror.framework.app;

import mirror.RefClass;
import mirror.RefObject;

/** Hidden fields of android.app.ContextImpl. */
public class ContextImplRef {
    public static Class<?> TYPE = RefClass.load(ContextImplRef.class, "android.app.ContextImpl");
    public static RefObject<String> mBasePackageName;
}
