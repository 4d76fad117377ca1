/*
 * Reads and writes a long field through a RefObject<Long> bound to the same mirror field, and
 * turns a null boxed read into 0L.
 */
package mirror;

import java.lang.reflect.Field;

/** A long field of a real class. */
public class RefLong extends RefMember {
    private final RefObject<Long> field = new RefObject<>();

    @Override
    boolean bind(Class<?> real, Field mirrorField) throws Exception {
        return field.bind(real, mirrorField);
    }

    public long get(Object obj) {
        Long value = field.get(obj);
        return value == null ? 0L : value;
    }

    public void set(Object obj, long value) {
        field.set(obj, value);
    }
}
