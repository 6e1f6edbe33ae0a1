package app.core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import kotlin.jvm.internal.Intrinsics;

public abstract class TailscaleLauncher {

    /**
     * opens the Tailscale app, or its store page when it is not installed; throws
     * ActivityNotFoundException when no store app handles the page either
     */
    public static void launch(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage("com.tailscale.ipn");
        if (intent == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tailscale.ipn"));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }
}
