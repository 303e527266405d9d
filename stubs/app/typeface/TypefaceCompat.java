package app.typeface;

import android.content.Context;
import android.graphics.Typeface;
import app.support.FontInfo;

/** Stand-in for androidx.core's TypefaceCompat (impl builds the typeface). */
public class TypefaceCompat {
    public static final TypefaceCompat impl = new TypefaceCompat();

    public Typeface buildTypeface(Context context, FontInfo[] fonts, int style) {
        return null;
    }
}
