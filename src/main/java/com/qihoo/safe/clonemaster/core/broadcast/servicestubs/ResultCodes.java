/*
 * Names the integer outcomes of the install steps for logs: one positive success value and several
 * negative failure values, which describe maps back to their constant names.
 */
package com.qihoo.safe.clonemaster.core.broadcast.servicestubs;

/**
 * Result codes of the install steps (PluginCopier, InstallManager, PluginPackageManager).
 */
public class ResultCodes {
    public static final int SUCCEEDED = 1;
    public static final int ALREADY_EXISTS = -1;
    public static final int INVALID_APK = -2;
    public static final int NATIVE_LIBRARY_FAILED = -3;
    public static final int INTERNAL_ERROR = -110;

    public static String describe(int code) {
        switch (code) {
            case SUCCEEDED:
                return "SUCCEEDED";
            case ALREADY_EXISTS:
                return "ALREADY_EXISTS";
            case INVALID_APK:
                return "INVALID_APK";
            case NATIVE_LIBRARY_FAILED:
                return "NATIVE_LIBRARY_FAILED";
            case INTERNAL_ERROR:
                return "INTERNAL_ERROR";
            default:
                // Any other code, say 5, comes back as UNKNOWN(5) rather than failing.
                return "UNKNOWN(" + code + ")";
        }
    }
}
