// Stand-in for Play services GoogleApiAvailability (ApiRouter type 13 keeps its instance): compile-only, never reached by the app.
package com.google.android.gms.common;

public final class GoogleApiAvailability {
    public static GoogleApiAvailability getInstance() {
        throw new UnsupportedOperationException();
    }
}
