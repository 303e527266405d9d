package app.support;

import android.net.Uri;

/** Stand-in for androidx.core's FontsContractCompat.FontInfo. */
public class FontFetchResult {
    public int resultCode;
    public Uri uri;
}
