/*
 * Replaces whatever String sits at the configured argument position with the host package name,
 * regardless of its content, and forwards the call to the superclass invocation. A missing, null
 * or non-String argument is left alone.
 */
package com.qihoo.safe.clonemaster.core.hook.arguments;

import android.content.Context;

import com.qihoo.safe.clonemaster.core.hook.MethodHook;

import java.lang.reflect.Method;

/**
 * A method hook which can replace a string args
 */
public class ReplaceStringArgHook extends MethodHook {

    private int argIndex;

    public ReplaceStringArgHook(Context context, int argIndex) {
        super(context);
        this.argIndex = argIndex;
    }

    @Override
    protected Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (args != null && args.length > argIndex && args[argIndex] != null) {
            if (args[argIndex] instanceof String) {
                args[argIndex] = context.getPackageName();
            }
        }
        return super.invoke(proxy, method, args);
    }

}
