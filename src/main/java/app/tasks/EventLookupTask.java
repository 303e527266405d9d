/*
 * Runs one of two read-only lookups against the SQLite event store for a transport context, picked
 * by type. Type 0 reports whether any stored event belongs to the context. Any other type hands a
 * StoreQueryTask to the store's transaction helper and returns its result as an Iterable.
 */
package app.tasks;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import persistence.SQLiteEventStore;

import runtime.TransportContext;

import sync.CriticalSection;

public final class EventLookupTask implements CriticalSection {
    public final Uploader uploader;
    public final TransportContext context;
    public final int type;

    public EventLookupTask(Uploader uploader, TransportContext context, int type) {
        this.type = type;
        this.uploader = uploader;
        this.context = context;
    }

    @Override
    public final Object execute() {
        // Type 0 answers false without touching the events table when the context has no row id.
        // The events query uses LIMIT 1 because only existence matters, so moveToNext alone gives
        // the answer.
        switch (type) {
            case 0: {
                SQLiteEventStore persistence = (SQLiteEventStore) uploader.eventStore;
                SQLiteDatabase db = persistence.getDatabase();
                db.beginTransaction();
                try {
                    boolean exists;
                    Long contextId = SQLiteEventStore.getContextId(db, context);
                    if (contextId == null) {
                        exists = false;
                    } else {
                        Cursor cursor = persistence.getDatabase().rawQuery("SELECT 1 FROM events WHERE context_id = ? LIMIT 1", new String[]{contextId.toString()});
                        try {
                            exists = cursor.moveToNext();
                        } finally {
                            cursor.close();
                        }
                    }
                    // Marking the transaction successful before returning lets endTransaction in
                    // the finally block commit rather than roll back. The transaction only wraps
                    // reads.
                    db.setTransactionSuccessful();
                    return Boolean.valueOf(exists);
                } finally {
                    db.endTransaction();
                }
            }
            default: {
                SQLiteEventStore persistence = (SQLiteEventStore) uploader.eventStore;
                return (Iterable) persistence.inTransaction(new StoreQueryTask(persistence, 2, context));
            }
        }
    }
}
