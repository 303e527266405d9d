package eventstore;

import sync.Guard;

/** Stand-in for Google datatransport's SQLiteEventStore as a guard; runCritical runs the section at once. */
public class EventStore implements Guard {
    public void runCritical(Runnable section) {
        section.run();
    }
}
