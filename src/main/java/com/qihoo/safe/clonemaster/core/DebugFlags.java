package com.qihoo.safe.clonemaster.core;

/**
 * Build-time switches. traceEnabled turns on Logger's logcat output and its recent-lines buffer
 * (read into crash reports), and IOHook's native log tag.
 */
public class DebugFlags {
    public static final boolean traceEnabled = true;
}
