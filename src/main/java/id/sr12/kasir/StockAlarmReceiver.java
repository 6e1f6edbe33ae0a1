/*
 * When the stock alarm fires, re-arms it and schedules an update job with auto set to false. It
 * then calls goAsync and hands the PendingResult to an ActionRunnable on a new thread, so the
 * broadcast stays open after onReceive returns.
 */
package id.sr12.kasir;

import app.actions.DriveBackup;
import app.actions.ActionRunnable;

import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.UpdateJobScheduler;

public final class StockAlarmReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context ctx, Intent intent) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(intent, "intent");
        DriveBackup.scheduleStockAlarm(ctx);
        UpdateJobScheduler.scheduleUpdate(ctx, false);
        final BroadcastReceiver.PendingResult pending = goAsync();
        new Thread(new ActionRunnable(3, ctx, pending)).start();
    }
}
