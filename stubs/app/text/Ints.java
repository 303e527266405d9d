package app.text;

/** Stand-in for Kotlin's String.toIntOrNull. */
public final class Ints {
    public static Integer parseIntOrNull(String text) {
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
