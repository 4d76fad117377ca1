/*
 * Answers a proxied call with a Boolean saying whether the Integer argument at argIndex equals
 * expectedValue, instead of forwarding it.
 */
package com.qihoo.safe.clonemaster.core.hook.arguments;

import android.content.Context;

import com.qihoo.safe.clonemaster.core.hook.MethodHook;

import java.lang.reflect.Method;

/**
 * A hook validate the particular arg equals to particular value
 */
public class ArgValueEqualsHook extends MethodHook {

    private int argIndex;
    private int expectedValue;

    public ArgValueEqualsHook(Context context, int argIndex, int expectedValue) {
        super(context);
        this.argIndex = argIndex;
        this.expectedValue = expectedValue;
    }

    @Override
    protected Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            // A null, non-Integer or out-of-range argument throws here, and the exception is
            // swallowed so the superclass invocation runs instead.
            return ((Integer) args[argIndex]).intValue() == expectedValue;
        } catch (Exception e) {
        }
        return super.invoke(proxy, method, args);
    }
}
