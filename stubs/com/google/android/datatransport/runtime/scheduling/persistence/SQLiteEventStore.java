// Stand-in for datatransport SQLiteEventStore: compile-only, never reached by the app.
package com.google.android.datatransport.runtime.scheduling.persistence;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import com.google.android.datatransport.runtime.TransportContext;

/**
 * Every method throws UnsupportedOperationException here, whereas the library's store queries its
 * SQLite database.
 */
public class SQLiteEventStore {
    public EventStoreConfig config;

    public static Long getTransportContextId(SQLiteDatabase database, TransportContext transportContext) {
        throw new UnsupportedOperationException();
    }

    public static Object tryWithCursor(Cursor cursor, Object function) {
        throw new UnsupportedOperationException();
    }

    public Object inTransaction(Object function) {
        throw new UnsupportedOperationException();
    }

    // One row of the event_metadata table.
    public static final class Metadata {
        public String key;
        public String value;
    }
}
