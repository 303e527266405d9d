package androidx.emoji2.text;

import android.content.Context;
import app.loading.ReportCallback;
import app.support.FontFetchResult;

/** Stand-in for androidx.emoji2's FontRequestMetadataLoader (emoji2 not on the class path): a = context, b = cleanup, c = fetch font, d = lock, h = callback. */
public class FontRequestMetadataLoader {
    public Context a;
    public final Object d = new Object();
    public ReportCallback h;

    public void b() {
    }

    public FontFetchResult c() {
        return new FontFetchResult();
    }
}
