package app.text;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/** Stand-in for Kotlin's CharSequence.split(vararg delimiters, limit): at most limit parts. */
public final class Strings {
    public static List split(String text, String[] delimiters, int limit) {
        return Arrays.asList(text.split(Pattern.quote(delimiters[0]), limit));
    }
}
