/*
 * Replaces any Integer at the configured argument position with the host uid from ProcessRegistry,
 * whatever its value, and forwards the call to the superclass invocation. A short array, or a null
 * or non-Integer slot, is left unchanged.
 */
package com.qihoo.safe.clonemaster.core.hook.arguments;

import android.content.Context;

import com.qihoo.safe.clonemaster.core.activity.ProcessRegistry;
import com.qihoo.safe.clonemaster.core.hook.MethodHook;

import java.lang.reflect.Method;

/**
 * A method hook which can replace a uid args
 */
public class ReplaceUidArgHook extends MethodHook {

    private int argIndex;

    public ReplaceUidArgHook(Context context, int argIndex) {
        super(context);
        this.argIndex = argIndex;
    }

    @Override
    protected Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (args != null && args.length > argIndex && args[argIndex] instanceof Integer) {
            args[argIndex] = ProcessRegistry.INSTANCE.getHostUid();
        }
        return super.invoke(proxy, method, args);
    }
}
