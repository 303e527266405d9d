package androidx.emoji2.text;

import android.content.Context;
import app.loading.MetadataRepoLoaderCallback;
import app.support.FontInfo;

/** Stand-in for androidx.emoji2's FontRequestMetadataLoader (emoji2 not on the class path): cleanUp cleans up, fetchFont fetches the font. */
public class FontRequestMetadataLoader {
    public Context context;
    public final Object lock = new Object();
    public MetadataRepoLoaderCallback callback;

    public void cleanUp() {
    }

    public FontInfo fetchFont() {
        return new FontInfo();
    }
}
