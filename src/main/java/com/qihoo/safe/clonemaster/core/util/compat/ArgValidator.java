package com.qihoo.safe.clonemaster.core.util.compat;

import android.os.IInterface;

/** An observer argument of a package-manager call: absent, or a binder interface. */
public class ArgValidator {
    public static boolean isValid(Object observer) {
        return observer == null || observer instanceof IInterface;
    }
}
