/*
 * Builds the on-disk layout for cloned apps from static roots: Plugin, Host and User under the
 * app's data directory, plus an optional Android directory next to the external cache. initDirs
 * must run first, since every getter composes its path from those static fields. For each package,
 * Plugin/<pkg> holds data and dalvik-cache, while Host/<pkg> holds apk, lib and signature.
 * makePluginEnvironment creates these directories, and deletePluginEnvironment removes the two
 * package roots plus the external sub-directories.
 */
package com.qihoo.safe.clonemaster.core.core;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;

import com.qihoo.safe.clonemaster.core.broadcast.FileUtils;
import com.qihoo.safe.clonemaster.core.broadcast.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PluginEnvironment {
    public static final String[] subDirs = {"data", "media", "obb", "files", "cache"};
    private static final String tag = PluginEnvironment.class.getSimpleName();
    private static File pluginDir;
    private static File hostDir;
    private static File userDir;
    private static File externalAndroidDir;

    public static void initDirs(Context context) {
        // paths of the 64-bit package are mapped onto the main package's
        String basePath = context.getCacheDir().getParentFile().toString()
                .replace("com.qihoo.safe.clonemaster64", "com.qihoo.safe.clonemaster");

        // For a base of /data/data/com.qihoo.safe.clonemaster, this gives the .../Plugin, .../Host
        // and .../User directories.
        pluginDir = new File(basePath, "Plugin");
        hostDir = new File(basePath, "Host");
        userDir = new File(basePath, "User");
        Logger.debug(tag, "base dir: %s, host dir: %s, user dir: %s", pluginDir, hostDir, userDir);

        // The external directory is set only when storage is mounted and an external cache dir
        // exists; otherwise it stays null, and make and delete skip the external sub-directories.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (context.getExternalCacheDir() != null) {
                File tmp = new File(context.getExternalCacheDir().toString()
                        .replace("com.qihoo.safe.clonemaster64",
                                "com.qihoo.safe.clonemaster"));
                // For example, /sdcard/Android/data/com.qihoo.safe.clonemaster/cache gives
                // /sdcard/Android/data/com.qihoo.safe.clonemaster/Android.
                externalAndroidDir = new File(tmp.getParentFile(), "Android");
                Logger.debug(tag, "external android dir: " + externalAndroidDir);
            }
        }

        // Directories are created on a new thread, so initDirs returns before they exist.
        new Thread() {
            @Override
            public void run() {
                Logger.debug(tag, "start making plugin environment");
                FileUtils.ensureDir(pluginDir);
                FileUtils.ensureDir(hostDir);
                FileUtils.ensureDir(userDir);
                if (externalAndroidDir != null) {
                    FileUtils.ensureDir(externalAndroidDir);
                }
                Logger.debug(tag, "finish making plugin environment");
            }
        }.start();
    }

    public static void makePluginEnvironment(String packageName) {
        // Both create and delete throw a RuntimeException on the main looper's thread, keeping
        // their file I/O off it.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new RuntimeException("makePluginEnvironment cannot run on main thread");
        }

        FileUtils.ensureDir(getPluginDir(packageName));
        FileUtils.ensureDir(getPluginDataDir(packageName));
        FileUtils.ensureDir(getDalvikCacheDir(packageName));
        FileUtils.ensureDir(getPluginLibDir(packageName));
        FileUtils.ensureDir(getSignatureDir(packageName));
        FileUtils.ensureDir(getApkDir(packageName));

        if (externalAndroidDir != null) {
            // Each of the five subDirs gets an Android/<sub>/<pkg> directory, for example
            // Android/obb/<pkg>.
            for (String sub : subDirs) {
                FileUtils.ensureDir(getExternalSubDir(packageName, sub));
            }
        }
    }

    public static void deletePluginEnvironment(String packageName) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new RuntimeException("deletePluginEnvironment cannot run on main thread");
        }

        // Deleting the two package roots removes everything makePluginEnvironment made: data and
        // dalvik-cache live under the plugin dir, and apk, lib and signature live under the host
        // path.
        FileUtils.delete(getPluginDir(packageName));
        FileUtils.delete(getHostPath(packageName));

        if (externalAndroidDir != null) {
            for (String sub : subDirs) {
                FileUtils.delete(getExternalSubDir(packageName, sub));
            }
        }
    }

    public static File getHostDir() {
        return hostDir;
    }

    public static File getUserDir(int userId) {
        // Users are numbered sub-directories such as User/0, each with a lib directory beneath it.
        return new File(userDir, Integer.toString(userId));
    }

    public static File getUserLibDir(int userId) {
        return new File(getUserDir(userId), "lib");
    }

    public static File getPluginDir(String pkgName) {
        return new File(pluginDir, pkgName);
    }

    public static File getHostPath(String pkgName) {
        return new File(hostDir, pkgName);
    }

    public static File getPluginDataDir(String pkgName) {
        return new File(getPluginDir(pkgName), "data");
    }

    private static File getExternalBaseDir(String subType) {
        return new File(externalAndroidDir, subType);
    }

    public static File getExternalSubDir(String pkgName, String subType) {
        return new File(getExternalBaseDir(subType), pkgName);
    }

    private static File getApkDir(String pkgName) {
        return new File(getHostPath(pkgName), "apk");
    }

    public static File getBaseApkFile(String pkgName) {
        // The APK is stored under the fixed name base-1.apk.
        return new File(getApkDir(pkgName), "base-1.apk");
    }

    public static File getAccountRecordFile() {
        return new File(hostDir, "account_record");
    }

    public static File getJobRecordFile() {
        return new File(hostDir, "job_record");
    }

    public static File getUidListFile() {
        return new File(hostDir, "uid_list");
    }

    public static File getDalvikCacheDir(String pkgName) {
        return new File(getPluginDir(pkgName), "dalvik-cache");
    }

    public static File getPluginLibDir(String pkgName) {
        return new File(getHostPath(pkgName), "lib");
    }

    public static File getDexFile(String packageName) {
        File dalvikCacheDir = getDalvikCacheDir(packageName);
        String fileName = getBaseApkFile(packageName).getPath()
                .replace(File.separator, "@");
        if (fileName.startsWith("@")) {
            fileName = fileName.substring(1);
        }
        fileName += "@classes.dex";
        return new File(dalvikCacheDir, fileName);
    }

    public static File getSignatureDir(String pkgName) {
        return new File(getHostPath(pkgName), "signature");
    }

    public static File getSignatureKeyFile(String pkgName, int num) {
        // Key files are numbered, so num 3 gives signature_3.key.
        return new File(getSignatureDir(pkgName), String.format("signature_%s.key", num));
    }

    public static List<String> listSignatureFiles(String pkgName) {
        List<String> result = new ArrayList<String>();
        // listFiles returns null when the directory is missing, and the result is then an empty
        // list; entries are full paths in no guaranteed order.
        File[] keyFiles = getSignatureDir(pkgName).listFiles();
        if (keyFiles != null && keyFiles.length > 0) {
            for (File keyFile : keyFiles) {
                result.add(keyFile.getPath());
            }
        }
        return result;
    }
}
