package c7;

/** Stand-in for Kotlin's Intrinsics under its short name: b is checkNotNull. */
public final class i_2 {
    private i_2() {}

    public static void b(Object value) {
        if (value == null) {
            throw new NullPointerException();
        }
    }
}
