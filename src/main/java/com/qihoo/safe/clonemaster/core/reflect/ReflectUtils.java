package com.qihoo.safe.clonemaster.core.reflect;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;

/**
 * Reads and writes instance fields by name, searching the superclasses too. Private and final
 * fields are reached with setAccessible. A field that does not exist is reported as an
 * IllegalAccessException whose cause is the NoSuchFieldException.
 */
public class ReflectUtils {

    public static Object getField(Object target, String name) throws IllegalAccessException {
        return findField(target.getClass(), name).get(target);
    }

    public static void setField(Object target, String name, Object value) throws IllegalAccessException {
        findField(target.getClass(), name).set(target, value);
    }

    public static Object getFieldValue(Object target, String name) throws IllegalAccessException,
            NoSuchMethodException, InvocationTargetException, ClassNotFoundException {
        return getField(target, name);
    }

    static Field findField(Class<?> clazz, String name) throws IllegalAccessException {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        IllegalAccessException e = new IllegalAccessException("no field " + name + " in " + clazz.getName());
        e.initCause(new NoSuchFieldException(name));
        throw e;
    }
}
