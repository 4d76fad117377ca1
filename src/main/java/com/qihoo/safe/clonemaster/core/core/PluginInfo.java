/*
 * Plain mutable holder for a plugin's APK path, package name and process name.
 */
package com.qihoo.safe.clonemaster.core.core;

public class PluginInfo {
    public String apkPath;
    public String packageName;
    public String processName;
}
