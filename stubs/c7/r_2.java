package c7;

/** Stand-in for Kotlin's Reflection.getOrCreateKotlinClass under its short name: a wraps a class, b gives its simple name. */
public final class r_2 {
    private final Class cls;

    private r_2(Class cls) {
        this.cls = cls;
    }

    public static r_2 a(Class cls) {
        return new r_2(cls);
    }

    public String b() {
        return cls.getSimpleName();
    }
}
