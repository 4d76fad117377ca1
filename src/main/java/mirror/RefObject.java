/*
 * Holds the Field named after the mirror field, found up the superclass chain, and reads or writes
 * it on a given object, null for static fields.
 */
package mirror;

import java.lang.reflect.Field;

/** An instance field of a real class. */
public class RefObject<T> extends RefMember {
    protected Field field;

    @Override
    boolean bind(Class<?> real, Field mirrorField) throws Exception {
        field = findField(real, mirrorField.getName());
        return true;
    }

    @SuppressWarnings("unchecked")
    public T get(Object obj) {
        try {
            return (T) field.get(obj);
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    public void set(Object obj, T value) {
        try {
            // Type errors surface unchanged; access errors come back wrapped.
            field.set(obj, value);
        } catch (Exception e) {
            throw rethrow(e);
        }
    }
}
