package persistence;

import android.database.sqlite.SQLiteDatabase;

import runtime.TransportContext;

import sync.CriticalSection;
import sync.SynchronizationGuard;

/** Stand-in for the datatransport SQLiteEventStore (runtime.scheduling.persistence); not rebuilt, no database. */
public class SQLiteEventStore implements EventStore, SynchronizationGuard {
    public SQLiteDatabase getDatabase() {
        return null;
    }

    public static Long getContextId(SQLiteDatabase db, TransportContext context) {
        return null;
    }

    /**
     * Runs work outside any database transaction, unlike the library's store.
     */
    public Object inTransaction(CriticalSection work) {
        return work.execute();
    }

    public Object runCriticalSection(CriticalSection work) {
        return work.execute();
    }
}
