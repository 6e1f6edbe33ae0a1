// Stand-in for datatransport EventInternal (com.google.android.datatransport.runtime): compile-only, never reached by the app.
package com.google.android.datatransport.runtime;

public class EventInternal {
    public Builder toBuilder() {
        throw new UnsupportedOperationException();
    }

    public static class Builder {
        public Builder addMetadata(String key, String value) {
            throw new UnsupportedOperationException();
        }

        public EventInternal build() {
            throw new UnsupportedOperationException();
        }
    }
}
