/*
 * Every call goes through findMethod. It first scans the public methods, inherited ones included,
 * and then the declared methods of the class and of each superclass, taking the first match.
 * matches compares the name and whether the method is static, then either the exact parameter
 * types or whether the arguments fit. The chosen method is made accessible and then invoked.
 * getMethods returns methods in no fixed order, so when two overloads both accept the arguments,
 * which one is taken is not fixed.
 */
package com.qihoo.safe.clonemaster.core.reflect;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Calls methods by name through reflection, hidden and non-public ones included. Without explicit
 * types the first method whose parameters accept the arguments is taken (boxed primitives match
 * their primitive parameters), so getPackageArchiveInfo(path, 0) picks the (String, int) form.
 */
public class MethodInvoker {

    public static Object invoke(Object target, String name, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return invokeMethod(target, name, args);
    }

    public static Object invokeMethod(Object target, String name, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // A null args array is matched as zero arguments, and it is passed to invoke unchanged.
        return findMethod(target.getClass(), name, args, null, false).invoke(target, args);
    }

    public static Object invokeMethod(Object target, String name, Object[] args, Class[] types)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // When types are given, overloads are chosen by exact parameter types, whatever the
        // argument values are.
        return findMethod(target.getClass(), name, args, types, false).invoke(target, args);
    }

    public static Object invokeStatic(Class<?> clazz, String name, Object[] args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        // Only static methods match here, and the method is invoked with a null receiver.
        return findMethod(clazz, name, args, null, true).invoke(null, args);
    }

    private static Method findMethod(Class<?> clazz, String name, Object[] args, Class[] types,
                                     boolean isStatic) throws NoSuchMethodException {
        Object[] values = args == null ? new Object[0] : args;
        for (Method method : clazz.getMethods()) {
            if (matches(method, name, values, types, isStatic)) {
                return accessible(method);
            }
        }
        // This second pass reaches private, protected and package methods, walking up to Object.
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (matches(method, name, values, types, isStatic)) {
                    return accessible(method);
                }
            }
        }
        // For example: "android.content.pm.PackageManager.foo with 2 args".
        throw new NoSuchMethodException(clazz.getName() + "." + name + " with " + values.length + " args");
    }

    private static Method accessible(Method method) {
        try {
            method.setAccessible(true);
        } catch (RuntimeException ignored) {
            // a public method of a public class is callable without it
        }
        return method;
    }

    private static boolean matches(Method method, String name, Object[] args, Class[] types,
                                   boolean isStatic) {
        // The static check works both ways: invokeMethod never picks a static method, and
        // invokeStatic never picks an instance method.
        if (!method.getName().equals(name) || Modifier.isStatic(method.getModifiers()) != isStatic) {
            return false;
        }
        Class<?>[] params = method.getParameterTypes();
        if (types != null) {
            // With explicit types the arguments are not checked, so a wrong count or type only
            // fails later, inside Method.invoke.
            return java.util.Arrays.equals(params, types);
        }
        if (params.length != args.length) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            // A null argument fits any reference parameter but no primitive one. Other arguments
            // are tested against the boxed type: an Integer fits int because box(int.class) is
            // Integer.class, but an Integer does not fit long.
            if (args[i] == null ? params[i].isPrimitive() : !box(params[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        if (type == char.class) return Character.class;
        // Only void.class reaches this line, and it is never a parameter type.
        return Void.class;
    }
}
