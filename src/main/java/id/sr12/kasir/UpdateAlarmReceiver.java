/*
 * On each update alarm, re-arms the alarm for next time and asks UpdateJobScheduler for an update
 * job with auto set to true, where StockAlarmReceiver passes false.
 */
package id.sr12.kasir;

import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.AppUpdater;
import app.core.UpdateJobScheduler;

public final class UpdateAlarmReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context ctx, Intent intent) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(intent, "intent");
        AppUpdater.scheduleUpdateAlarm(ctx);
        UpdateJobScheduler.scheduleUpdate(ctx, true);
    }
}
