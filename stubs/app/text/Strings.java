package app.text;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/** Stand-in for Kotlin's CharSequence.split(vararg delimiters). */
public final class Strings {
    public static List split(String text, String[] delimiters) {
        return Arrays.asList(text.split(Pattern.quote(delimiters[0]), -1));
    }
}
