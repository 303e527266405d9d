package transport;

import backends.TransportBackend;
import events.TransportEvent;

/** Stand-in for Google datatransport's CCT backend; process hands the event back unchanged. */
public class DefaultEventBackend implements TransportBackend {
    public TransportEvent process(TransportEvent event) {
        return event;
    }
}
