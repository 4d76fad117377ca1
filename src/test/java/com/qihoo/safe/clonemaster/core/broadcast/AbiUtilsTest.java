/*
 * Writes small zip files shaped as APKs, with empty entries at chosen paths, and checks which ones
 * AbiUtils.is64BitApk classes as 64-bit. Only those holding a library under a lib/ folder named
 * after the device's first 64-bit ABI pass, whatever else sits beside it. A path with no file
 * behind it is expected to give false, not an exception.
 */
package com.qihoo.safe.clonemaster.core.broadcast;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AbiUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call needs its own dir name, since TemporaryFolder.newFolder throws for a folder that
     * already exists; entries are written empty because only their names are read.
     */
    private File apk(String dir, String... entries) throws Exception {
        File file = new File(folder.newFolder(dir), "base.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String entry : entries) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.closeEntry();
            }
        }
        return file;
    }

    @Test
    public void nativeLibrariesForADevice64BitAbiMake64BitApk() throws Exception {
        String abi64 = Build.SUPPORTED_64_BIT_ABIS[0];
        assertTrue(AbiUtils.is64BitApk(apk("a", "lib/" + abi64 + "/libx.so", "lib/mips/liby.so").getPath()));
        assertFalse(AbiUtils.is64BitApk(apk("b", "lib/mips/libx.so", "classes.dex").getPath()));
        // A library directly under lib/ comes first here and does not stop the 64-bit entry after
        // it from counting.
        assertTrue(AbiUtils.is64BitApk(apk("d", "lib/libz.so", "lib/" + abi64 + "/libx.so").getPath()));
        assertFalse(AbiUtils.is64BitApk(apk("c", "classes.dex").getPath()));
        assertFalse(AbiUtils.is64BitApk(new File(folder.getRoot(), "missing.apk").getPath()));
    }
}
