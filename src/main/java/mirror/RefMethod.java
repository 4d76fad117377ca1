/*
 * Binds the methods named after the mirror field, narrowed by any declared parameter list, and
 * invokes whichever one pick selects for the arguments.
 */
package mirror;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/** An instance method of a real class. */
public class RefMethod<T> extends RefMember {
    private List<Method> methods;

    @Override
    boolean bind(Class<?> real, Field mirrorField) throws Exception {
        methods = findMethods(real, mirrorField.getName(), declaredParams(mirrorField));
        return !methods.isEmpty();
    }

    @SuppressWarnings("unchecked")
    public T call(Object receiver, Object... args) {
        try {
            // Primitive results come back boxed, and void ones come back as null.
            return (T) pick(methods, args).invoke(receiver, args);
        } catch (Exception e) {
            throw rethrow(e);
        }
    }
}
