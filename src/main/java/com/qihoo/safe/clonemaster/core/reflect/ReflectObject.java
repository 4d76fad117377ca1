package com.qihoo.safe.clonemaster.core.reflect;

/**
 * Wraps an object for chained field reads. A failed read is rethrown unchecked.
 */
public class ReflectObject {
    private final Object object;

    private ReflectObject(Object object) {
        this.object = object;
    }

    public static ReflectObject wrap(Object object) {
        return new ReflectObject(object);
    }

    @SuppressWarnings("unchecked")
    public <T> T field(String name) {
        try {
            return (T) ReflectUtils.getField(object, name);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
