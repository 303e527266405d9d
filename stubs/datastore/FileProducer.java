package datastore;

import android.content.Context;

/** Stand-in for a DataStore file producer (context, kind). */
public final class FileProducer {
    public final Context context;
    public final int kind;

    public FileProducer(Context context, int kind) {
        this.context = context;
        this.kind = kind;
    }
}
