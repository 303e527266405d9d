package text;

/** Concatenates three strings in order; a null part reads "null", as with the + operator. */
public final class StringConcat {
    private StringConcat() {}

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }
}
