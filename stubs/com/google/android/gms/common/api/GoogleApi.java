// Stand-in for Play services GoogleApi (the client ML Kit logs telemetry through) and its Settings:
// compile-only, never reached by the app.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Context;
import app.routes.ApiRouter;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

public final class GoogleApi {
    // The client telemetry Api ("ClientTelemetry.API") that the telemetry logging client is built on.
    public static ApiRouter CLIENT_TELEMETRY_API;

    public GoogleApi(Context context, Activity activity, ApiRouter api, TelemetryLoggingOptions options, Settings settings) {
    }

    public static final class Settings {
        public static Settings DEFAULT_SETTINGS;
    }
}
