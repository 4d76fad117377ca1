/*
 * Base for the reflective member wrappers: each subclass's bind uses the lookup helpers here to
 * resolve one member of a real class by the mirror field's name. Fields are searched up the
 * superclass chain. Methods are also searched in directly implemented interfaces, optionally
 * narrowed by an annotated parameter list. At call time pick chooses an overload from the
 * arguments, and rethrow prepares the failure for throwing.
 */
package mirror;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** A member of a real class, bound by {@link RefClass#load} from the mirror field's name. */
public abstract class RefMember {
    /**
     * The field bindings shown here return true or throw NoSuchFieldException, while method
     * bindings return false when nothing matched.
     */
    abstract boolean bind(Class<?> real, Field mirrorField) throws Exception;

    /**
     * MethodParams takes precedence; otherwise MethodReflectParams names are resolved, e.g.
     * {"android.content.Context", "boolean"} becomes {Context.class, boolean.class}. Null lets
     * findMethods keep every overload.
     */
    static Class<?>[] declaredParams(Field mirrorField) throws ClassNotFoundException {
        MethodParams params = mirrorField.getAnnotation(MethodParams.class);
        if (params != null) {
            return params.value();
        }
        MethodReflectParams names = mirrorField.getAnnotation(MethodReflectParams.class);
        if (names == null) {
            return null;
        }
        Class<?>[] types = new Class<?>[names.value().length];
        for (int i = 0; i < types.length; i++) {
            types[i] = typeOf(names.value()[i]);
        }
        return types;
    }

    /**
     * Primitive names map to class literals; other names load without running static initializers,
     * or throw ClassNotFoundException.
     */
    private static Class<?> typeOf(String name) throws ClassNotFoundException {
        switch (name) {
            case "int": return int.class;
            case "long": return long.class;
            case "boolean": return boolean.class;
            case "float": return float.class;
            case "double": return double.class;
            case "byte": return byte.class;
            case "short": return short.class;
            case "char": return char.class;
            default: return Class.forName(name, false, RefMember.class.getClassLoader());
        }
    }

    /**
     * The first declaration found from real upward wins, so a subclass field shadows one of the
     * same name above it.
     */
    static Field findField(Class<?> real, String name) throws NoSuchFieldException {
        for (Class<?> c = real; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The methods named {@code name} of the class, its superclasses and interfaces. */
    static List<Method> findMethods(Class<?> real, String name, Class<?>[] params) {
        List<Method> found = new ArrayList<>();
        List<Class<?>> types = new ArrayList<>();
        // Interfaces that are only extended by other interfaces are not added.
        for (Class<?> c = real; c != null; c = c.getSuperclass()) {
            types.add(c);
            for (Class<?> i : c.getInterfaces()) {
                types.add(i);
            }
        }
        for (Class<?> c : types) {
            for (Method m : c.getDeclaredMethods()) {
                // Parameter types must match exactly and in order; overrides found at several
                // levels each appear, in the order the types were collected.
                if (m.getName().equals(name)
                        && (params == null || java.util.Arrays.equals(params, m.getParameterTypes()))) {
                    m.setAccessible(true);
                    found.add(m);
                }
            }
        }
        return found;
    }

    /** The candidate whose parameters take {@code args}; the only one when there is one. */
    static <M extends AccessibleObject & Member> M pick(List<M> candidates, Object[] args) {
        // A lone candidate skips the argument check, so a mismatch surfaces from the reflective
        // call itself.
        if (candidates.size() == 1) {
            return candidates.get(0);
        }
        for (M m : candidates) {
            Class<?>[] types = m instanceof Method ? ((Method) m).getParameterTypes()
                    : ((java.lang.reflect.Constructor<?>) m).getParameterTypes();
            if (fits(types, args)) {
                return m;
            }
        }
        throw new IllegalArgumentException("no " + (candidates.isEmpty() ? "member" : candidates.get(0).getName())
                + " takes " + args.length + " such arguments");
    }

    /**
     * A null argument fits any reference parameter but no primitive one; other arguments must be
     * instances of the boxed type, so an Integer does not fit a long.
     */
    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null) {
                if (types[i].isPrimitive()) {
                    return false;
                }
            } else if (!box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == byte.class) return Byte.class;
        if (type == short.class) return Short.class;
        // Only char remains among the parameter primitives.
        return Character.class;
    }

    /** Rethrows what the real member threw: unchecked as it is, checked wrapped. */
    static RuntimeException rethrow(Throwable e) {
        // A RuntimeException is returned for the caller to throw, an Error is thrown here, and a
        // checked exception such as IllegalAccessException is wrapped.
        Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
        if (cause instanceof RuntimeException) {
            return (RuntimeException) cause;
        }
        if (cause instanceof Error) {
            throw (Error) cause;
        }
        return new RuntimeException(cause);
    }
}
