package com.qihoo.safe.clonemaster.core.hook;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * One hooked method of a system-service interface. {@link BaseHook} hands each call of the method
 * to {@link #invoke}; the default forwards it to the real service object unchanged.
 */
public class MethodHook {
    protected Context context;

    public MethodHook(Context context) {
        this.context = context;
    }

    /**
     * Answers one call. receiver is the real service object, not the proxy.
     */
    protected Object invoke(Object receiver, Method method, Object[] args) throws Throwable {
        return invokeOriginal(receiver, method, args);
    }

    /**
     * Calls the real service with args as they are, skipping what subclasses do in invoke.
     */
    protected Object invokeOriginal(Object receiver, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(receiver, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
