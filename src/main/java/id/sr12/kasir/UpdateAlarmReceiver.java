package id.sr12.kasir;

import Q0.Checks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.AppUpdater;
import app.core.UpdateJobScheduler;

public final class UpdateAlarmReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context ctx, Intent intent) {
        Checks.checkNotNullParameter(ctx, "ctx");
        Checks.checkNotNullParameter(intent, "intent");
        // Each firing re-arms the next alarm, then schedules an update job.
        AppUpdater.scheduleUpdateAlarm(ctx);
        UpdateJobScheduler.scheduleUpdate(ctx, true);
    }
}
