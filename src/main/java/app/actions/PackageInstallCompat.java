/*
 * Two single-call wrappers: one clears a notification action's authentication requirement, and one
 * sets an install session's user-action option.
 */
package app.actions;

import android.app.Notification;
import android.content.pm.PackageInstaller;

public abstract class PackageInstallCompat {
    public static void disableAuthentication(Notification.Action.Builder builder) {
        builder.setAuthenticationRequired(false);
    }

    public static void setNoUserAction(PackageInstaller.SessionParams sess) {
        // Asks the session to proceed without a user confirmation step.
        sess.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
    }
}
