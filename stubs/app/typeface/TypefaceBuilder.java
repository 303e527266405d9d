package app.typeface;

import android.content.Context;
import android.graphics.Typeface;
import app.support.FontInfo;

/** Stand-in for androidx.core's TypefaceCompat (impl builds the typeface). */
public class TypefaceBuilder {
    public static final TypefaceBuilder impl = new TypefaceBuilder();

    public Typeface buildTypeface(Context context, FontInfo[] fonts, int style) {
        return null;
    }
}
