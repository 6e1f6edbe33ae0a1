/*
 * Acts only on MY_PACKAGE_REPLACED, when this app has just been updated, and ignores every other
 * action. It marks "just_updated" in preferences and re-arms the drive, stock and update alarms.
 * It re-enables the server only in multi-kasir mode and finally cancels notification id 9.
 */
package id.sr12.kasir;

import kotlin.jvm.internal.Intrinsics;

import alarms.DriveAlarms;

import app.actions.DriveBackup;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.AppUpdater;
import app.core.ServerController;

public final class UpdatedReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context ctx, Intent intent) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(intent, "intent");
        if (!Intrinsics.areEqual(intent.getAction(), "android.intent.action.MY_PACKAGE_REPLACED")) {
            return;
        }
        ctx.getSharedPreferences("kasir", 0).edit().putBoolean("just_updated", true).apply();
        DriveAlarms.schedule(ctx);
        DriveBackup.scheduleStockAlarm(ctx);
        AppUpdater.scheduleUpdateAlarm(ctx);
        if (ctx.getSharedPreferences("kasir", 0).getBoolean("multi_kasir", false)) {
            // Any exception from enabling the server is ignored, so the notification is still
            // cancelled.
            try {
                ServerController.setServerEnabled(ctx, true);
            } catch (Exception e) {
            }
        }
        NotificationManager manager = ctx.getSystemService(NotificationManager.class);
        manager.cancel(9);
    }
}
