package eventstore;

import events.EventInternal;
import events.TransportTarget;
import scheduling.DefaultScheduler;

/** Stand-in for Google datatransport's DefaultScheduler persist lambda; stores nothing here. */
public class PersistEventTask implements Runnable {
    public PersistEventTask(DefaultScheduler scheduler, TransportTarget target, EventInternal event) {
    }

    @Override
    public void run() {
    }
}
