// Stand-in for datatransport MetadataBackendRegistry, built from a context: compile-only, never reached by the app.
package com.google.android.datatransport.runtime.backends;

import android.content.Context;

public final class MetadataBackendRegistry {
    public MetadataBackendRegistry(Context context, CreationContextFactory creationContextFactory) {
    }
}
