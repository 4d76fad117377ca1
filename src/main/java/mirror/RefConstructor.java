/*
 * Binds the constructors of a real class that the mirror field allows and creates instances
 * through them.
 */
package mirror;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A constructor of a real class. */
public class RefConstructor<T> extends RefMember {
    private final List<Constructor<?>> constructors = new ArrayList<>();

    @Override
    boolean bind(Class<?> real, Field mirrorField) throws Exception {
        Class<?>[] params = declaredParams(mirrorField);
        for (Constructor<?> c : real.getDeclaredConstructors()) {
            // A null from declaredParams binds every declared constructor; otherwise only those
            // with exactly these parameter classes, in this order.
            if (params == null || Arrays.equals(params, c.getParameterTypes())) {
                c.setAccessible(true);
                constructors.add(c);
            }
        }
        // False when nothing matched, so RefClass.load leaves the mirror field null.
        return !constructors.isEmpty();
    }

    @SuppressWarnings("unchecked")
    public T newInstance(Object... args) {
        try {
            // Uses whichever bound constructor pick chooses for these args; any failure is passed
            // to rethrow, and its result is thrown.
            return (T) pick(constructors, args).newInstance(args);
        } catch (Exception e) {
            throw rethrow(e);
        }
    }
}
