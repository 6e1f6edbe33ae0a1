package app.core;

import android.content.Context;
import android.content.Intent;

import id.sr12.kasir.ServerService;

import kotlin.jvm.internal.Intrinsics;

public abstract class ServerController {

    /**
     * saves the "multi_kasir" flag in the "kasir" preferences, then starts the foreground server
     * service when on or stops it when off; start failures reach the caller
     */
    public static void setServerEnabled(Context ctx, boolean on) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        ctx.getSharedPreferences("kasir", 0).edit().putBoolean("multi_kasir", on).apply();
        Intent intent = new Intent(ctx, ServerService.class);
        if (on) {
            ctx.startForegroundService(intent);
        } else {
            ctx.stopService(intent);
        }
    }
}
