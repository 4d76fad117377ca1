package com.qihoo.safe.clonemaster.core.hook;

import android.content.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wraps one system-service interface object in a Proxy. A call whose method name is a key of
 * {@link #hooks} goes to that MethodHook; every other call, or any call while disabled, goes to the
 * real object.
 */
public abstract class BaseHook implements InvocationHandler {
    protected Context context;
    protected Map<String, MethodHook> hooks = new HashMap<>();
    private Object target;
    private boolean enabled = true;

    public BaseHook(Context context) {
        this.context = context;
    }

    /**
     * Fills {@link #hooks}; runs once, when the proxy is made.
     */
    protected abstract void registerHooks();

    /**
     * Returns a proxy of every interface that target implements, answering through this hook.
     */
    public Object createProxy(Object target) {
        this.target = target;
        if (hooks.isEmpty()) {
            registerHooks();
        }
        List<Class<?>> interfaces = new ArrayList<>();
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Class<?> i : c.getInterfaces()) {
                if (!interfaces.contains(i)) {
                    interfaces.add(i);
                }
            }
        }
        return Proxy.newProxyInstance(target.getClass().getClassLoader(),
                interfaces.toArray(new Class<?>[0]), this);
    }

    public Object getTarget() {
        return target;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        MethodHook hook = enabled ? hooks.get(method.getName()) : null;
        if (hook != null) {
            return hook.invoke(target, method, args);
        }
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
