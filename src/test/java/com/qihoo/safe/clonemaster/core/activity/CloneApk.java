/*
 * Writes a manifest for a test clone package and packs it with aapt into clone.apk under the given
 * folder, through EngineTestSupport.buildApk. The manifest declares one launcher activity, one
 * service, a provider whose authority is the package plus .data, and a receiver for the package's
 * own .PING action. Every component name is CLASSES plus a simple class name, so the classes the
 * engine loads for them are the test classes in the clone subpackage.
 */
package com.qihoo.safe.clonemaster.core.activity;

import com.qihoo.safe.clonemaster.core.EngineTestSupport;

import java.io.File;

/** Builds, with aapt, the APK of a test clone whose component classes are in clone/. */
final class CloneApk {
    static final String PACKAGE = "com.example.clone";
    /**
     * Ends with a dot so that appending a simple name such as CloneService gives a full class
     * name.
     */
    static final String CLASSES = "com.qihoo.safe.clonemaster.core.activity.clone.";

    static File build(File dir) throws Exception {
        return EngineTestSupport.buildApk(new File(dir, "clone.apk"), "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"" + PACKAGE + "\">\n"
                + " <application android:label=\"Clone\">\n"
                + "  <activity android:name=\"" + CLASSES + "CloneActivity\">\n"
                + "   <intent-filter><action android:name=\"android.intent.action.MAIN\"/>"
                + "<category android:name=\"android.intent.category.LAUNCHER\"/></intent-filter>\n"
                + "  </activity>\n"
                + "  <service android:name=\"" + CLASSES + "CloneService\"/>\n"
                + "  <provider android:name=\"" + CLASSES + "CloneProvider\" android:authorities=\"" + PACKAGE + ".data\"/>\n"
                + "  <receiver android:name=\"" + CLASSES + "CloneReceiver\">\n"
                + "   <intent-filter><action android:name=\"" + PACKAGE + ".PING\"/></intent-filter>\n"
                + "  </receiver>\n"
                + " </application>\n"
                + "</manifest>\n");
    }
}
