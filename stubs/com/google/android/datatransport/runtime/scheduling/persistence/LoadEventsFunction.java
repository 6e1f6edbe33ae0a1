// Stand-in for the cursor callback that datatransport's SQLiteEventStore.loadEvents passes to
// tryWithCursor as a lambda (reads event rows into the list; ApiRouter.a, type 17): compile-only,
// never reached by the app.
package com.google.android.datatransport.runtime.scheduling.persistence;

import com.google.android.datatransport.runtime.TransportContext;
import java.util.ArrayList;

public final class LoadEventsFunction {
    public LoadEventsFunction(SQLiteEventStore store, ArrayList<Object> events, TransportContext transportContext) {
    }
}
