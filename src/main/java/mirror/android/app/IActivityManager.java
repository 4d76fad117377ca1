package mirror.android.app;

import android.content.pm.ProviderInfo;
import android.os.IInterface;

import mirror.RefClass;
import mirror.RefObject;

/** Holders returned by the activity manager. */
public class IActivityManager {
    /** android.app.ContentProviderHolder (a nested class of IActivityManager before API 26). */
    public static class ContentProviderHolder {
        public static Class<?> TYPE = RefClass.load(ContentProviderHolder.class, "android.app.ContentProviderHolder");
        public static RefObject<IInterface> provider;
        public static RefObject<ProviderInfo> info;
    }
}
