package app.actions;

import android.app.Notification;

public abstract class NotificationCompat {
    public static void setSemanticAction(Notification.Action.Builder builder) {
        // Value 0 means no semantic action; the setter needs API 28.
        builder.setSemanticAction(0);
    }
}
