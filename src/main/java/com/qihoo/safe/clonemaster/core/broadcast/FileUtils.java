package com.qihoo.safe.clonemaster.core.broadcast;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers of the engine, and the package tests that decide which files a clone has: a
 * system app's APK is not copied, so its files are not redirected either.
 */
public class FileUtils {

    public interface ProgressListener {
        void onProgress(int percent);
    }

    public static void ensureDir(File dir) {
        if (dir != null && !dir.isDirectory()) {
            dir.mkdirs();
        }
    }

    public static void ensureParentDir(File file) {
        ensureDir(file.getParentFile());
    }

    /** Deletes a file or a whole directory tree. */
    public static void delete(File file) {
        if (file == null) {
            return;
        }
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static void deleteRecursively(String path) {
        if (path != null) {
            delete(new File(path));
        }
    }

    public static void copyFile(String src, String dst) throws IOException {
        copyFileWithProgress(src, dst, null);
    }

    /** Copies src to dst, telling the listener the percentage copied as it grows. */
    public static void copyFileWithProgress(String src, String dst, ProgressListener listener) throws IOException {
        File srcFile = new File(src);
        long total = srcFile.length();
        long copied = 0;
        int lastPercent = -1;
        try (InputStream in = new FileInputStream(srcFile); OutputStream out = new FileOutputStream(dst)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                copied += n;
                int percent = total > 0 ? (int) (copied * 100 / total) : 100;
                if (listener != null && percent != lastPercent) {
                    lastPercent = percent;
                    listener.onProgress(percent);
                }
            }
        }
    }

    public static void writeBytes(File file, byte[] bytes) throws IOException {
        ensureParentDir(file);
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }

    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    /** True when the package is installed on the device as a system app. */
    public static boolean isSystemPackage(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** A system app's clone runs its device APK, so its dex output is not redirected. */
    public static boolean isExcludedPackage(Context context, String packageName) {
        return isSystemPackage(context, packageName);
    }

    /** Processes of system apps stay visible to a clone. */
    public static boolean isVisiblePackage(Context context, String packageName) {
        return isSystemPackage(context, packageName);
    }

    public static String bundleToString(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder("Bundle{");
        for (String key : bundle.keySet()) {
            sb.append(key).append('=').append(bundle.get(key)).append(", ");
        }
        return sb.append('}').toString();
    }
}
