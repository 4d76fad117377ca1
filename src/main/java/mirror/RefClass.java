package mirror;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Base of the reflection wrappers ("mirror classes") of hidden Android classes. A mirror class declares
 * static fields of the Ref* types, named after the members of the real class; {@link #load} fills them.
 */
public final class RefClass {
    private RefClass() {
    }

    /** Fills every static Ref* field of {@code mirror} from the class {@code realClassName}; null if absent. */
    public static Class<?> load(Class<?> mirror, String realClassName) {
        Class<?> real;
        try {
            real = Class.forName(realClassName, false, RefClass.class.getClassLoader());
        } catch (Throwable e) {
            return null;
        }
        load(mirror, real);
        return real;
    }

    public static Class<?> load(Class<?> mirror, Class<?> real) {
        for (Field field : mirror.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || !RefMember.class.isAssignableFrom(field.getType())) {
                continue;
            }
            try {
                RefMember member = (RefMember) field.getType().getDeclaredConstructor().newInstance();
                if (member.bind(real, field)) {
                    field.setAccessible(true);
                    field.set(null, member);
                }
            } catch (Exception ignored) {
                // the member stays null: the real class lacks it on this Android version
            }
        }
        return real;
    }
}
