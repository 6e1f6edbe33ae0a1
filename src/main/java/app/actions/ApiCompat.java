package app.actions;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.view.WindowInsets;

import binding.ServiceBinding;

import id.sr12.kasir.ServerService;

import java.util.concurrent.Executor;

/**
 * each method makes a single platform call from a newer API level, so callers must check the
 * device level first
 */
public abstract class ApiCompat {
    public static WindowInsets.Builder newWindowInsetsBuilder() {
        return new WindowInsets.Builder();
    }

    public static void disableContextual(Notification.Action.Builder builder) {
        builder.setContextual(false);
    }

    public static void clearBubbleMetadata(Notification.Builder builder) {
        builder.setBubbleMetadata(null);
    }

    public static void setSystemContextualActions(Notification.Builder builder, boolean allowed) {
        builder.setAllowSystemGeneratedContextualActions(allowed);
    }

    /**
     * the notification id is fixed at 1, so a later call replaces the same notification
     */
    public static void startForegroundNotification(ServerService service, Notification notif) {
        service.startForeground(1, notif, 0x40000000);
    }

    /**
     * returns the bindService result; false means no binding was made
     */
    public static boolean bindServiceWithFlags(Context context, Intent svcIntent, Executor mainExecutor, ServiceBinding svcConn) {
        return context.bindService(svcIntent, 4225, mainExecutor, svcConn);
    }
}
