package transport;

import backends.EventBackend;
import events.TransportEvent;

/** Stand-in for Google datatransport's CCT backend; process hands the event back unchanged. */
public class DefaultEventBackend implements EventBackend {
    public TransportEvent process(TransportEvent event) {
        return event;
    }
}
