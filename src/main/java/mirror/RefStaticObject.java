package mirror;

/** A static field of a real class. */
public class RefStaticObject<T> extends RefObject<T> {
    public T get() {
        return get(null);
    }

    public void set(T value) {
        set(null, value);
    }
}
