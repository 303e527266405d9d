package logging;

import java.util.logging.Logger;

/** Stand-in for OkHttp's TaskRunner logger holder. */
public final class Logging {
    public static final Logger logger = Logger.getLogger("okhttp3.internal.concurrent.TaskRunner");

    private Logging() {}
}
