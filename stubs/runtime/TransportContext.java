package runtime;

import transport.Priority;

/** Stand-in for Google datatransport's TransportContext (library internal, not rebuilt). */
public class TransportContext {
    public TransportContext withPriority(Priority priority) {
        return this;
    }
}
