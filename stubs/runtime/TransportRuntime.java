package runtime;

import app.tasks.Uploader;

/** Stand-in for Google datatransport's TransportRuntime (library internal, not rebuilt). */
public class TransportRuntime {
    private static final TransportRuntime INSTANCE = new TransportRuntime();
    public final Uploader uploader = new Uploader();

    public static TransportRuntime getInstance() {
        return INSTANCE;
    }
}
