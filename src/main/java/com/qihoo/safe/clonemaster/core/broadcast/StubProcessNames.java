package com.qihoo.safe.clonemaster.core.broadcast;

import android.content.Context;
import android.net.Uri;

import java.util.Locale;

/**
 * Names of the clone stub processes. Stub process n (0 <= n < maxProcessCount) is
 * "<host>.Pnn" and its ContentProviderStub answers at the authority "<host>.stub.Pnn" (see the
 * manifest). Slot 0 is the GMS process.
 */
public class StubProcessNames {
    public static final int maxProcessCount = 30;

    /** The slot of a stub process name, or -1 when the name is not a stub process. */
    public static int getVirtualId(String processName) {
        if (processName == null) {
            return -1;
        }
        int dot = processName.lastIndexOf('.');
        String suffix = processName.substring(dot + 1);
        if (suffix.length() != 3 || suffix.charAt(0) != 'P'
                || !Character.isDigit(suffix.charAt(1)) || !Character.isDigit(suffix.charAt(2))) {
            return -1;
        }
        int vpid = Integer.parseInt(suffix.substring(1));
        return vpid < maxProcessCount ? vpid : -1;
    }

    /** The slot of a stub process (0 is GMS's), or -1 for any other process. */
    public static int getProcessKind(String processName) {
        return getVirtualId(processName);
    }

    public static String getStubAuthority(Context context, int stubIndex, String packageName) {
        return String.format(Locale.US, "%s.stub.P%02d", context.getPackageName(), stubIndex);
    }

    public static Uri buildProviderUri(Context context, int vpid, String packageName) {
        return Uri.parse("content://" + getStubAuthority(context, vpid, packageName));
    }

    /** A short name for log prefixes: the last part of a package name ("com.example.app" gives "app"). */
    public static String getShortName(String packageName) {
        if (packageName == null) {
            return null;
        }
        return packageName.substring(packageName.lastIndexOf('.') + 1);
    }
}
