/*
 * Adapts RefMethod for static methods: binding is delegated unchanged, and call passes a null
 * receiver, which Method.invoke ignores for static methods.
 */
package mirror;

import java.lang.reflect.Field;

/** A static method of a real class. */
public class RefStaticMethod<T> extends RefMember {
    private final RefMethod<T> method = new RefMethod<>();

    @Override
    boolean bind(Class<?> real, Field mirrorField) throws Exception {
        return method.bind(real, mirrorField);
    }

    public T call(Object... args) {
        return method.call(null, args);
    }
}
