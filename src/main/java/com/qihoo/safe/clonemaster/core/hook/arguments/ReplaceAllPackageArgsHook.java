/*
 * Replaces every String argument that PackageManagerHelper reports as a clone package with the
 * host context's package name, then forwards the array to the superclass invocation. passThrough
 * offers the same forwarding without any rewriting, for subclasses.
 */
package com.qihoo.safe.clonemaster.core.hook.arguments;

import android.content.Context;

import com.qihoo.safe.clonemaster.core.hook.MethodHook;
import com.qihoo.safe.clonemaster.core.install.PackageManagerHelper;

import java.lang.reflect.Method;

/**
 * find plugin package names on all the args and then replace them with host package name
 */
public class ReplaceAllPackageArgsHook extends MethodHook {

    public ReplaceAllPackageArgsHook(Context context) {
        super(context);
    }

    @Override
    protected Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (args != null && args.length > 0) {
            for (int i = 0; i < args.length; i ++) {
                // Every matching position is rewritten in place, so the caller's own array
                // changes, not a copy.
                if (args[i] != null && args[i] instanceof String && PackageManagerHelper.getInstance().isClonePackage((String)args[i]))
                    args[i] = context.getPackageName();
            }
        }
        return super.invoke(proxy, method, args);
    }

    protected Object passThrough(Object proxy, Method method, Object[] args) throws Throwable {
        return super.invoke(proxy, method, args);
    }
}
