package transport;

import backends.TransportBackend;
import events.EventInternal;

/** Stand-in for Google datatransport's CCT backend; decorate hands the event back unchanged. */
public class CctTransportBackend implements TransportBackend {
    public EventInternal decorate(EventInternal event) {
        return event;
    }
}
