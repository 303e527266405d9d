package scheduling;

import backends.TransportBackend;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import sync.Guard;

/** Stand-in for Google datatransport's DefaultScheduler: logger, backendRegistry (backend by name), guard (its event store). */
public class DefaultScheduler {
    public static final Logger logger = Logger.getLogger("TransportRuntime.DefaultScheduler");
    public final Map<String, TransportBackend> backendRegistry = new HashMap<>();
    public Guard guard;
}
