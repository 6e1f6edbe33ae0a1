/*
 * Static helper that sets SEMANTIC_ACTION_NONE on a notification action builder.
 */
package app.actions;

import android.app.Notification;

public abstract class NotificationCompat {
    public static void setSemanticAction(Notification.Action.Builder builder) {
        // The setter needs API 28.
        builder.setSemanticAction(Notification.Action.SEMANTIC_ACTION_NONE);
    }
}
