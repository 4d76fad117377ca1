package com.qihoo.safe.clonemaster.core.activity;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** Builds, with aapt, the APK of a test clone whose component classes are in clone/. */
final class CloneApk {
    static final String PACKAGE = "com.example.clone";
    static final String CLASSES = "com.qihoo.safe.clonemaster.core.activity.clone.";

    static File build(File dir) throws IOException, InterruptedException {
        File manifest = new File(dir, "AndroidManifest.xml");
        FileWriter writer = new FileWriter(manifest);
        writer.write("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + PACKAGE + "\">\n"
                + " <application android:label=\"Clone\">\n"
                + "  <activity android:name=\"" + CLASSES + "CloneActivity\">\n"
                + "   <intent-filter><action android:name=\"android.intent.action.MAIN\"/>"
                + "<category android:name=\"android.intent.category.LAUNCHER\"/></intent-filter>\n"
                + "  </activity>\n"
                + "  <service android:name=\"" + CLASSES + "CloneService\"/>\n"
                + "  <receiver android:name=\"" + CLASSES + "CloneReceiver\">\n"
                + "   <intent-filter><action android:name=\"" + PACKAGE + ".PING\"/></intent-filter>\n"
                + "  </receiver>\n"
                + " </application>\n"
                + "</manifest>\n");
        writer.close();
        File apk = new File(dir, "clone.apk");
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(),
                "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                .redirectErrorStream(true).start();
        if (aapt.waitFor() != 0) {
            throw new IOException("aapt failed");
        }
        return apk;
    }
}
