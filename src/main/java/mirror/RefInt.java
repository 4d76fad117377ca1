/*
 * Reads and writes an int field by delegating to a RefObject<Integer> bound to the same mirror
 * field, so a null boxed value reads as 0.
 */
package mirror;

import java.lang.reflect.Field;

/** A int field of a real class. */
public class RefInt extends RefMember {
    private final RefObject<Integer> field = new RefObject<>();

    @Override
    boolean bind(Class<?> real, Field mirrorField) throws Exception {
        return field.bind(real, mirrorField);
    }

    public int get(Object obj) {
        Integer value = field.get(obj);
        return value == null ? 0 : value;
    }

    public void set(Object obj, int value) {
        field.set(obj, value);
    }
}
