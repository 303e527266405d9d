package app.support;

import android.net.Uri;

/** Stand-in for androidx.core's FontsContractCompat.FontInfo. */
public class FontInfo {
    public int resultCode;
    public Uri uri;
}
