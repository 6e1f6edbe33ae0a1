/*
 * Thin static wrappers, each making one framework call on window insets, notification builders or
 * a service start, so callers reach these newer APIs through one named method.
 */
package app.actions;

import android.content.pm.ServiceInfo;
import android.app.Notification;
import android.view.WindowInsets;

import id.sr12.kasir.ServerService;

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
     * Starts the service in the foreground with notification id 1 and the special-use service
     * type.
     */
    public static void startForegroundNotification(ServerService service, Notification notif) {
        service.startForeground(1, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }
}
