/*
 * Specialises the generic provider hook for the "downloads" name with host-package substitution
 * on, and swaps its insert handler for one that also edits the inserted ContentValues. After the
 * calling package is rewritten, a cache-dir destination becomes the public external one. A clone
 * notification package becomes the host package, and a hint path is redirected using
 * PluginEnvironment.
 */
package com.qihoo.safe.clonemaster.core.hook.provider;

import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;

import android.text.TextUtils;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;
import com.qihoo.safe.clonemaster.core.core.PluginEnvironment;
import com.qihoo.safe.clonemaster.core.hook.MethodHook;
import com.qihoo.safe.clonemaster.core.install.PackageManagerHelper;

import java.io.File;
import java.lang.reflect.Method;

public class DownloadsProviderHook extends ProviderHook {

    private static final String TAG = DownloadsProviderHook.class.getSimpleName();

    public DownloadsProviderHook(Context context) {
        super(context, "downloads", true);
    }

    @Override
    protected void registerHooks() {
        super.registerHooks();
        // Put after super.registerHooks so it overwrites the generic insert entry registered under
        // the same key.
        hooks.put("insert", new InsertInterceptor(context));
    }

    private class InsertInterceptor extends MethodHook {
        private InsertInterceptor(Context context) {
            super(context);
        }

        @Override
        protected Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            replaceCallingPackage(args);
            for (Object object : args) {
                if (!(object instanceof ContentValues)) {
                    continue;
                }
                ContentValues contentValues = (ContentValues) object;

                final int Destination_CacheDir = 5;
                final int Destination_ExternalPublicDir = 0;
                Integer destination = contentValues.getAsInteger("destination");
                if (destination != null && destination == Destination_CacheDir) {
                    Logger.debug(TAG, "change insert destination: %d -> %d", Destination_CacheDir, Destination_ExternalPublicDir);
                    contentValues.put("destination", Destination_ExternalPublicDir);
                }

                String notificationpackage = contentValues.getAsString("notificationpackage");
                // notificationpackage was read before this overwrite, so the hint redirection
                // below still uses the original, possibly clone, package name.
                if (PackageManagerHelper.getInstance().isClonePackage(notificationpackage)) {
                    contentValues.put("notificationpackage", PackageManagerHelper.getInstance().getContext().getPackageName());
                }
                if (contentValues.containsKey("hint")) {
                    if (!TextUtils.isEmpty(notificationpackage)) {
                        contentValues.put("hint", redirectExternalAndroidDir(contentValues.getAsString("hint"), notificationpackage));
                    }
                }
                // Only the first ContentValues argument is edited; any later ones pass through
                // unchanged.
                break;
            }
            return super.invoke(proxy, method, args);
        }

        private String redirectExternalAndroidDir(String filePath,String packageName)
        {
            String result = filePath;
            String[] subDirs = PluginEnvironment.subDirs;
            int count = subDirs.length;
            for(int i = 0; i < count; ++i) {
                String dirname = subDirs[i];
                // For a subdirectory name d and package p this builds <external
                // storage>/Android/d/p, which is tested below as a plain substring of the original
                // path.
                String external = Environment.getExternalStorageDirectory() + File.separator+"Android"+File.separator+dirname+File.separator+packageName;
                String redirectedPath = PluginEnvironment.getExternalSubDir(packageName,dirname).getPath();

                // replaceAll treats external as a regular expression, so dots in the package name
                // match any character; a throw here is logged and only skips this subdirectory.
                try
                {
                    // The match is tested on the original path, while the replacements build up in
                    // result.
                    if(filePath.contains(external))
                        result = result.replaceAll(external,redirectedPath);
                } catch (Throwable throwable)
                {
                    Logger.error(TAG,  "redirectExternalAndroidDir (" + dirname + ", "+ packageName+") exception", throwable);
                }
            }
            // A null hint makes filePath.contains throw inside the try, which is logged, so null
            // is returned and stored as the hint.
            return result;

        }
    }
}
