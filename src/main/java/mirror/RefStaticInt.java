package mirror;

/** A static int field of a real class. */
public class RefStaticInt extends RefInt {
    public int get() {
        return get(null);
    }

    public void set(int value) {
        set(null, value);
    }
}
