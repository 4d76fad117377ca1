/*
 * Decides whether an installed APK should be treated as 64-bit on this device. is64BitApk first
 * collects the ABI folder names of the native libraries inside the APK zip through getApkAbis, and
 * compares them with the device's 64-bit ABI list, which the static block captures once. If the
 * APK has native libraries but none of them match, the answer is false. Only an APK with no native
 * libraries falls back to the names of the folders under an "oat" directory next to the APK file.
 * A zip that cannot be read is logged and then handled like an APK without libraries.
 */
package com.qihoo.safe.clonemaster.core.broadcast;

import android.os.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AbiUtils {

    private static final String TAG = AbiUtils.class.getSimpleName();

    /**
     * Filled once at class load and left empty below API 21, so on those devices the library check
     * in is64BitApk never finds a match.
     */
    private static final List<String> supportedAbis = new LinkedList<>();

    static {
        if (Build.VERSION.SDK_INT >= 21) {
            Collections.addAll(supportedAbis, Build.SUPPORTED_64_BIT_ABIS);
        }
    }

    public static boolean is64BitApk(String apkFile) {
        List<String> abis = getApkAbis(apkFile);
        for (String abi : abis) {
            if (supportedAbis.contains(abi)) {
                return true;
            }
        }
        // Native libraries exist, but none is for a supported 64-bit ABI, for example only
        // "armeabi-v7a" on a device that lists "arm64-v8a", so the APK counts as 32-bit.
        if (!abis.isEmpty()) {
            return false;
        }
        if (!AbiUtils.supports64BitAbi()) {
            return false;
        }
        // Without native libraries in the APK, look at the compiled oat directories
        List<String> oatAbis = listOatAbis(apkFile);
        for (String abi : oatAbis) {
            if (!abi.contains("arm64")) {
                continue;
            }
            for (String supportedAbi : supportedAbis) {
                // Prefix match: an oat folder named "arm64" matches the supported ABI "arm64-v8a".
                if (supportedAbi.startsWith(abi)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean supports64BitAbi() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && Build.SUPPORTED_64_BIT_ABIS != null
                && Build.SUPPORTED_64_BIT_ABIS.length > 0;
    }

    private static List<String> listOatAbis(String sourceDir) {
        List<String> result = new ArrayList<>();
        // Looks in the sibling folder named oat, so "/data/app/pkg/base.apk" is checked as
        // "/data/app/pkg/oat".
        File file = new File(new File(sourceDir).getParent() + "/oat");
        if (!file.exists()) {
            return result;
        }
        // File.list returns null on an I/O error or when the path is not a directory, which leaves
        // the result empty.
        String[] oatDirs = file.list();
        if (oatDirs != null) {
            for (String dir : oatDirs) {
                result.add(dir);
            }
        }
        return result;
    }

    private static List<String> getApkAbis(String apkPath) {

        List<String> allAbis = new ArrayList<String>();
        Set<String> abis;
        try (ZipFile zipFile = new ZipFile(apkPath)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            // A set, so several .so files in one ABI folder add that folder only once.
            abis = new HashSet<String>();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();
                // A library directly under lib/ has no ABI folder and is skipped.
                if (!entryName.contains("../") && entryName.startsWith("lib/")
                        && entryName.lastIndexOf("/") > entryName.indexOf("/")
                        && !entry.isDirectory() && entryName.endsWith(".so")) {
                    // Takes the text between the first and the last slash, so
                    // "lib/arm64-v8a/libfoo.so" gives "arm64-v8a" and a deeper "lib/a/b/x.so"
                    // gives "a/b".
                    String abi = entryName.substring(
                            entryName.indexOf("/") + 1, entryName.lastIndexOf("/"));
                    abis.add(abi);
                }
            }
            allAbis.addAll(abis);
        } catch (Exception e) {
            Logger.error(TAG, "getAbisFromApk exception: " + apkPath, e);
        }

        return allAbis;
    }
}
