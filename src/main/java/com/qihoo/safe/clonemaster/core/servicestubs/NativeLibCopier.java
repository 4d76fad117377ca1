/*
 * Tries the ABIs in Build.SUPPORTED_ABIS order, most preferred first, and copies only the first
 * ABI that has any libraries. Each library is written straight into libDir under its file name.
 * Any IOException, whether from opening the APK or writing a file, gives -1, and files already
 * written stay in place.
 */
package com.qihoo.safe.clonemaster.core.servicestubs;

import android.os.Build;

import com.qihoo.safe.clonemaster.core.broadcast.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Copies an APK's native libraries (lib/ABI/*.so) for the device's preferred ABI. */
public class NativeLibCopier {
    private static final String TAG = NativeLibCopier.class.getSimpleName();

    /** The number of libraries copied into libDir (0 when the APK has none for this device), -1 on failure. */
    public static int copyNativeLibraries(File apkFile, File libDir) {
        try (ZipFile zip = new ZipFile(apkFile)) {
            for (String abi : Build.SUPPORTED_ABIS) {
                List<ZipEntry> libs = new ArrayList<>();
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry e = entries.nextElement();
                    String name = e.getName();
                    // For "lib/arm64-v8a/libfoo.so", the prefix is abi.length() + 5 characters
                    // long: "lib/" plus the closing "/". Requiring no further "/" after it skips
                    // nested paths such as lib/arm64-v8a/sub/x.so.
                    if (!e.isDirectory() && name.startsWith("lib/" + abi + "/") && name.endsWith(".so")
                            && name.indexOf('/', abi.length() + 5) < 0) {
                        libs.add(e);
                    }
                }
                if (libs.isEmpty()) {
                    continue;
                }
                // libDir is created only once some ABI has libraries, so an APK without native
                // code leaves it untouched.
                if (!libDir.isDirectory() && !libDir.mkdirs()) {
                    return -1;
                }
                for (ZipEntry e : libs) {
                    // Removing "lib/<abi>/" leaves the bare file name, and an existing file with
                    // that name is overwritten.
                    File out = new File(libDir, e.getName().substring(abi.length() + 5));
                    try (InputStream in = zip.getInputStream(e); OutputStream os = new FileOutputStream(out)) {
                        byte[] buf = new byte[8192];
                        for (int n; (n = in.read(buf)) > 0; ) {
                            os.write(buf, 0, n);
                        }
                    }
                }
                // The method returns after the first ABI with libraries, so libraries for less
                // preferred ABIs are never added.
                return libs.size();
            }
            return 0;
        } catch (IOException e) {
            Logger.error(TAG, "copyNativeLibraries failed: %s", e, apkFile);
            return -1;
        }
    }
}
