/*
 * Declares a RefConstructor for android.content.ContentProviderClient taking a ContentResolver, an
 * IContentProvider and a boolean, with the types listed as names rather than literals.
 */
package mirror.android.content;

import android.content.ContentProviderClient;

import mirror.MethodReflectParams;
import mirror.RefClass;
import mirror.RefConstructor;

public class ContentProviderClientRef {
    public static Class<?> TYPE = RefClass.load(ContentProviderClientRef.class, "android.content.ContentProviderClient");
    @MethodReflectParams({"android.content.ContentResolver", "android.content.IContentProvider", "boolean"})
    public static RefConstructor<ContentProviderClient> ctor;
}
