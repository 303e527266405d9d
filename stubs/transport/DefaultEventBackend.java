package transport;

import backends.TransportBackend;
import events.EventInternal;

/** Stand-in for Google datatransport's CCT backend; process hands the event back unchanged. */
public class DefaultEventBackend implements TransportBackend {
    public EventInternal process(EventInternal event) {
        return event;
    }
}
