package app.tasks;

import persistence.EventStore;

import sync.CriticalSection;

/** Stand-in for a merged datatransport critical section on an EventStore, chosen by type (not rebuilt: does nothing). */
public final class EventStoreTask implements CriticalSection {
    public final int type;
    public final EventStore store;

    public EventStoreTask(int type, EventStore store) {
        this.type = type;
        this.store = store;
    }

    @Override
    public Object execute() {
        return null;
    }
}
