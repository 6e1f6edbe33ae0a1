/*
 * Runs one of five actions chosen by kind, and casts target and argument to whatever that case
 * expects, so the kind given to a constructor must match the objects passed with it. Kind 0
 * uploads a Drive backup for a job service and then reports the job finished. Kind 1 evaluates a
 * script string in the activity's WebView. Kind 2 shares an APK file. Kind 3 shows the stock alert
 * and finishes a broadcast's pending result. Every other kind starts an activity from an intent.
 * Failures in kind 2 and the default case are not thrown; they go into AppUpdater's static status
 * and errorMessage fields.
 */
package app.actions;

import android.app.job.JobParameters;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import id.sr12.kasir.DriveJobService;
import id.sr12.kasir.MainActivity;

import app.core.AppUpdater;

import java.io.File;

public final class ActionRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public ActionRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    /**
     * The context parameter is not stored. Kind 4 has no case of its own, so it reaches the
     * default branch, which starts the intent from the activity.
     */
    public ActionRunnable(final MainActivity mainActivity, Intent intent, Context context) {
        this.kind = 4;
        this.target = mainActivity;
        this.argument = intent;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0: {
                DriveJobService jobService = (DriveJobService) target;
                boolean reschedule = false;
                try {
                    DriveBackup drive = DriveBackup.INSTANCE;
                    String token = DriveBackup.getDriveAccessToken(jobService);
                    // A null token skips the upload, but the job is still finished with reschedule
                    // false.
                    if (token != null) {
                        drive.uploadBackup(jobService, token, true);
                    }
                } catch (Exception e) {
                    // Any exception from the token lookup or the upload asks the job scheduler to
                    // run this job again.
                    reschedule = true;
                }
                // Reached on every path, so the job is reported finished whether or not the upload
                // ran.
                jobService.jobFinished((JobParameters) argument, reschedule);
                break;
            }
            case 1: {
                MainActivity activity = (MainActivity) target;
                activity.getWebView().evaluateJavascript((String) argument, null);
                break;
            }
            case 2: {
                JsBridge bridge = (JsBridge) target;
                File apk = (File) argument;
                try {
                    AppUpdater.shareApk(bridge.activity, apk);
                } catch (Exception e) {
                    String message = "Layar pasang tidak bisa dibuka: " + e.getMessage();
                    AppUpdater.status = "error";
                    AppUpdater.errorMessage = message;
                }
                break;
            }
            case 3: {
                final Context ctx = (Context) target;
                BroadcastReceiver.PendingResult pending = (BroadcastReceiver.PendingResult) argument;
                try {
                    DriveBackup.showStockAlert(ctx.getApplicationContext());
                } catch (Exception e) {
                } finally {
                    // The finally block finishes the broadcast's pending result even when showing
                    // the alert throws; the exception itself is swallowed.
                    pending.finish();
                }
                break;
            }
            default: {
                MainActivity activity = (MainActivity) target;
                Intent intent = (Intent) argument;
                try {
                    activity.startActivity(intent);
                } catch (Exception e) {
                    AppUpdater.status = "error";
                    AppUpdater.errorMessage = "Layar pasang tidak bisa dibuka. Tekan Pasang manual.";
                }
                break;
            }
        }
    }
}
