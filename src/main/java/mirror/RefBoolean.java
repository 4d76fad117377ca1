/*
 * Wraps a RefObject<Boolean> bound to the same real field, adding primitive get and set.
 */
package mirror;

import java.lang.reflect.Field;

/** A boolean field of a real class. */
public class RefBoolean extends RefMember {
    private final RefObject<Boolean> field = new RefObject<>();

    @Override
    boolean bind(Class<?> real, Field mirrorField) throws Exception {
        return field.bind(real, mirrorField);
    }

    public boolean get(Object obj) {
        Boolean value = field.get(obj);
        // A null from the wrapped field reads as false.
        return value == null ? false : value;
    }

    public void set(Object obj, boolean value) {
        field.set(obj, value);
    }
}
