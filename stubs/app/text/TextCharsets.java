package app.text;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** Stand-in for Kotlin's kotlin.text.Charsets. */
public final class TextCharsets {
    public static final Charset UTF_8 = StandardCharsets.UTF_8;
}
