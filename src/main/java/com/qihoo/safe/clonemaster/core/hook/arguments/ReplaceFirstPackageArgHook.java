/*
 * Scans the arguments left to right and swaps only the first String that PackageManagerHelper
 * recognises as a clone package for the host package name. It then forwards the modified array to
 * the superclass invocation.
 */
package com.qihoo.safe.clonemaster.core.hook.arguments;

import android.content.Context;

import com.qihoo.safe.clonemaster.core.hook.MethodHook;
import com.qihoo.safe.clonemaster.core.install.PackageManagerHelper;

import java.lang.reflect.Method;

/**
 * replace the first plugin package name arg with host package name
 */
public class ReplaceFirstPackageArgHook extends MethodHook {

    public ReplaceFirstPackageArgHook(Context context) {
        super(context);
    }

    @Override
    protected Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (args != null && args.length > 0) {
            for (int i = 0; i < args.length; i ++) {
                if (args[i] != null && args[i] instanceof String) {
                    String packageName = (String) args[i];
                    if (PackageManagerHelper.getInstance().isClonePackage(packageName)) {
                        args[i] = context.getPackageName();
                        // Stopping here leaves later clone names untouched, so ("clone.a",
                        // "clone.b") becomes (host, "clone.b").
                        break;
                    }
                }
            }
        }
        return super.invoke(proxy, method, args);
    }
}
