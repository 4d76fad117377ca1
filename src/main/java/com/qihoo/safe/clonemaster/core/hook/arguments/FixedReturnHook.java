/*
 * Short-circuits a proxied call by returning the value given at construction, without ever
 * delegating to the superclass invoke.
 */
package com.qihoo.safe.clonemaster.core.hook.arguments;

import android.content.Context;

import com.qihoo.safe.clonemaster.core.hook.MethodHook;

import java.lang.reflect.Method;

/**
 * A hook which can get return fixed value
 */
public class FixedReturnHook extends MethodHook {

    private Object fixedValue;

    public FixedReturnHook(Context context, Object fixedValue) {
        super(context);
        this.fixedValue = fixedValue;
    }

    @Override
    protected Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        return fixedValue;
    }
}
