// Stand-in for a cursor callback that datatransport's SQLiteEventStore passes to tryWithCursor as a
// lambda (kind 0: reads event metadata rows into the target map): compile-only, never reached by the app.
package com.google.android.datatransport.runtime.scheduling.persistence;

public final class CursorFunction {
    public CursorFunction(int kind, Object target) {
    }
}
