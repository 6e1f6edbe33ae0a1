// Stand-in for Play services TelemetryLoggingOptions (ML Kit names its api in it): compile-only, never reached by the app.
package com.google.android.gms.common.internal;

public final class TelemetryLoggingOptions {
    public TelemetryLoggingOptions(String api) {
    }
}
