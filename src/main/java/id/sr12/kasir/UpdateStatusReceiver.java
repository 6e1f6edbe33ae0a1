/*
 * Turns PackageInstaller status broadcasts for an app update into AppUpdater state. A request for
 * user confirmation opens the installer's screen on the foreground MainActivity if one is
 * reachable. Otherwise it stores the intent for MainActivity.onResume and posts a notification.
 * Success sets status "idle", and any other status sets "error" with a message telling the user to
 * install manually.
 */
package id.sr12.kasir;

import app.actions.ActionRunnable;
import app.actions.BackCompat;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import app.core.AppUpdater;

import java.lang.ref.Reference;

public final class UpdateStatusReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context ctx, Intent intent) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(intent, "intent");
        boolean hasMessage = true;
        // A missing status extra reads as STATUS_FAILURE and so takes the error branch.
        int status = intent.getIntExtra("android.content.pm.extra.STATUS", PackageInstaller.STATUS_FAILURE);
        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION:
                // The installer needs user confirmation
                Intent confirm = (Intent) (Build.VERSION.SDK_INT >= 33 ? BackCompat.getIntentExtra(intent) : intent.getParcelableExtra("android.intent.extra.INTENT"));
                if (confirm != null) {
                    Reference activityRef = AppUpdater.activityRef;
                    MainActivity activity = activityRef != null ? (MainActivity) activityRef.get() : null;
                    // activityRef is set only between onResume and onPause, so a paused, gone or
                    // finishing activity falls through to the stored-intent path.
                    if (activity != null && !activity.isFinishing()) {
                        activity.runOnUiThread(new ActionRunnable(activity, confirm, ctx));
                        return;
                    }
                    AppUpdater.updateIntent = confirm;
                    AppUpdater.showUpdateNotification(ctx, true);
                    return;
                }
                // Without a confirm intent there is nothing to show, so the update is marked
                // failed.
                AppUpdater.status = "error";
                AppUpdater.errorMessage = "Layar pasang tidak tersedia. Tekan Pasang manual.";
                return;
            case PackageInstaller.STATUS_SUCCESS:
                AppUpdater.status = "idle";
                return;
            default:
                String msg = intent.getStringExtra("android.content.pm.extra.STATUS_MESSAGE");
                if (msg == null || StringsKt.isBlank(msg)) {
                    hasMessage = false;
                }
                String detail = hasMessage ? msg : null;
                // For example, STATUS_FAILURE_ABORTED with the message "user cancelled" gives
                // "Pemasangan dibatalkan (user cancelled). Tekan Pasang manual…". Any other
                // failure with a blank message gives "Pemasangan gagal. Tekan Pasang manual…".
                String label = intent.getIntExtra("android.content.pm.extra.STATUS", 0) == PackageInstaller.STATUS_FAILURE_ABORTED ? "Pemasangan dibatalkan" : "Pemasangan gagal";
                String suffix;
                if (detail == null || (suffix = " (" + detail + ")") == null) {
                    suffix = "";
                }
                AppUpdater.status = "error";
                AppUpdater.errorMessage = label + suffix + ". Tekan Pasang manual untuk memakai layar pasang Android.";
                return;
        }
    }
}
