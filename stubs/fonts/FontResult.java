package fonts;

import android.graphics.Typeface;

/** Stand-in for AndroidX core's font request result: status 0 carries a typeface. */
public final class FontResult {
    public int status;
    public Typeface typeface;
}
