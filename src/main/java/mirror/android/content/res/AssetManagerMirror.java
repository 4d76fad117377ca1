/*
 * Declares a RefConstructor and binds addAssetPath of android.content.res.AssetManager;
 * addAssetPath has no parameter list, so its overload is picked from the arguments.
 */
package mirror.android.content.res;

import android.content.res.AssetManager;

import mirror.RefClass;
import mirror.RefConstructor;
import mirror.RefMethod;

public class AssetManagerMirror {
    public static Class<?> TYPE = RefClass.load(AssetManagerMirror.class, "android.content.res.AssetManager");
    public static RefConstructor<AssetManager> ctor;
    public static RefMethod<Integer> addAssetPath;
}
