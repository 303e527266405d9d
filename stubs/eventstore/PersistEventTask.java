package eventstore;

import events.EventInternal;
import events.TransportTarget;
import scheduling.EventScheduler;

/** Stand-in for Google datatransport's DefaultScheduler persist lambda; stores nothing here. */
public class PersistEventTask implements Runnable {
    public PersistEventTask(EventScheduler scheduler, TransportTarget target, EventInternal event) {
    }

    @Override
    public void run() {
    }
}
