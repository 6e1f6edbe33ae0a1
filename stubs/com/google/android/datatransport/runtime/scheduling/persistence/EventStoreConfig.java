// Stand-in for datatransport EventStoreConfig: compile-only, never reached by the app.
package com.google.android.datatransport.runtime.scheduling.persistence;

public class EventStoreConfig {
    public int getLoadBatchSize() {
        throw new UnsupportedOperationException();
    }
}
