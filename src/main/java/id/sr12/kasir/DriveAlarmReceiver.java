/*
 * Handles device boot and every other broadcast sent here, which it treats as the drive alarm
 * firing. On an alarm, if the saved "kasir" preferences enable automatic drive work and hold an
 * account email, it queues DriveJobService through JobScheduler and then re-arms the alarm. On
 * boot it re-arms the drive and stock alarms, and it turns the server back on only in multi-kasir
 * mode.
 */
package id.sr12.kasir;

import app.actions.DriveBackup;

import kotlin.jvm.internal.Intrinsics;

import alarms.DriveAlarms;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import app.core.ServerController;

import java.util.concurrent.TimeUnit;

public final class DriveAlarmReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context ctx, Intent intent) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(intent, "intent");
        if (!Intrinsics.areEqual(intent.getAction(), "android.intent.action.BOOT_COMPLETED")) {
            SharedPreferences prefs = ctx.getSharedPreferences("kasir", 0);
            // drive_auto defaults to true, so with nothing saved the stored drive_email is what
            // decides whether a job is queued.
            boolean autoEnabled = prefs.getBoolean("drive_auto", true);
            String driveEmail = ctx.getSharedPreferences("kasir", 0).getString("drive_email", null);
            String driveTime = ctx.getSharedPreferences("kasir", 0).getString("drive_time", "21:00");
            boolean wifiOnly = ctx.getSharedPreferences("kasir", 0).getBoolean("drive_wifi", false);
            if (autoEnabled && driveEmail != null) {
                ComponentName jobService = new ComponentName(ctx, DriveJobService.class);
                // The fixed job id 42 makes a repeat schedule replace any pending job with that id
                // instead of adding a second one. The 20-hour override deadline lets the job run
                // even if the Wi-Fi-only network constraint is never met.
                JobInfo jobInfo = new JobInfo.Builder(42, jobService)
                        .setRequiredNetworkType(wifiOnly ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY)
                        .setOverrideDeadline(TimeUnit.HOURS.toMillis(20))
                        .build();
                JobScheduler scheduler = ctx.getSystemService(JobScheduler.class);
                scheduler.schedule(jobInfo);
                DriveAlarms.schedule(ctx);
                return;
            }
            return;
        }
        DriveAlarms.schedule(ctx);
        DriveBackup.scheduleStockAlarm(ctx);
        if (!ctx.getSharedPreferences("kasir", 0).getBoolean("multi_kasir", false)) {
            return;
        }
        // A failure while enabling the server is swallowed, so the boot broadcast still completes.
        try {
            ServerController.setServerEnabled(ctx, true);
        } catch (Exception ex) {
        }
    }
}
