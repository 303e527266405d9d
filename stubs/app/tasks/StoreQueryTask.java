package app.tasks;

import persistence.SQLiteEventStore;

import runtime.TransportContext;

import sync.CriticalSection;

/** Stand-in for a merged datatransport SQLiteEventStore query, chosen by type (not rebuilt: finds nothing). */
public final class StoreQueryTask implements CriticalSection {
    public final SQLiteEventStore store;
    public final int type;
    public final TransportContext context;

    public StoreQueryTask(SQLiteEventStore store, int type, TransportContext context) {
        this.store = store;
        this.type = type;
        this.context = context;
    }

    @Override
    public Object execute() {
        return java.util.Collections.emptyList();
    }
}
