/*
 * Overwrites the argument at a configured package position with the host package name and the one
 * at a configured uid position with the host uid, whatever their current values. Each happens only
 * when the type matches, and the call then goes to the superclass invocation.
 */
package com.qihoo.safe.clonemaster.core.hook.arguments;

import android.content.Context;

import com.qihoo.safe.clonemaster.core.activity.ProcessRegistry;
import com.qihoo.safe.clonemaster.core.hook.MethodHook;

import java.lang.reflect.Method;

/**
 * replace special uid and package name args with host uid and host package name
 */
public class ReplacePackageAndUidArgsHook extends MethodHook {

    private int uidArgIndex;
    private int packageArgIndex;

    public ReplacePackageAndUidArgsHook(Context context, int uidArgIndex, int packageArgIndex) {
        super(context);
        this.uidArgIndex = uidArgIndex;
        this.packageArgIndex = packageArgIndex;
    }

    @Override
    protected Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        if (packageArgIndex != -1 && args.length > packageArgIndex && args[packageArgIndex] instanceof String) {
            args[packageArgIndex] = context.getPackageName();
        }
        // An index of -1 disables either replacement. This check has no length test, so a
        // non-negative uidArgIndex must lie inside a non-null args.
        if (uidArgIndex != -1 && args[uidArgIndex] instanceof Integer) {
            args[uidArgIndex] = ProcessRegistry.INSTANCE.getHostUid();
        }
        return super.invoke(proxy, method, args);
    }
}
