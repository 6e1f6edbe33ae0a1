package id.sr12.kasir;

import A0.DriveBackup;
import A0.ActionRunnable;

import Q0.Checks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.UpdateJobScheduler;

public final class StockAlarmReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context ctx, Intent intent) {
        Checks.checkNotNullParameter(ctx, "ctx");
        Checks.checkNotNullParameter(intent, "intent");
        // The next stock alarm is armed first; goAsync keeps the broadcast alive while the thread
        // works until the pending result is finished.
        DriveBackup.scheduleStockAlarm(ctx);
        UpdateJobScheduler.scheduleUpdate(ctx, false);
        final BroadcastReceiver.PendingResult pending = goAsync();
        new Thread(new ActionRunnable(3, ctx, pending)).start();
    }
}
