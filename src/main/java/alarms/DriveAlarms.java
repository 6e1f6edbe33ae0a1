package alarms;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import id.sr12.kasir.DriveAlarmReceiver;

import kotlin.jvm.internal.Intrinsics;

import java.util.Calendar;
import java.util.regex.Pattern;

/**
 * The Google Drive backup alarm (AppInit.scheduleDriveAlarm).
 */
public final class DriveAlarms {
    private DriveAlarms() {
    }

    /**
     * Arms the daily alarm at drive_time (HH:mm, default 21:00) that fires DriveAlarmReceiver;
     * with drive_auto off the alarm is cancelled. Arming again replaces the earlier alarm.
     */
    public static void schedule(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences prefs = context.getSharedPreferences("kasir", 0);
        PendingIntent pending = PendingIntent.getBroadcast(context, 46, new Intent(context, DriveAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        if (alarms == null) {
            return;
        }
        if (!prefs.getBoolean("drive_auto", true)) {
            alarms.cancel(pending);
            return;
        }
        String time = prefs.getString("drive_time", "21:00");
        // setDriveSchedule stores the page's time unchecked; one that is not HH:mm falls back to
        // 21:00.
        if (time == null || !Pattern.compile("^([01]\\d|2[0-3]):[0-5]\\d$").matcher(time).matches()) {
            time = "21:00";
        }
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
        next.set(Calendar.MINUTE, Integer.parseInt(time.substring(3, 5)));
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // A time already past today is armed for tomorrow.
        if (next.getTimeInMillis() <= System.currentTimeMillis()) {
            next.add(Calendar.DAY_OF_YEAR, 1);
        }
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), pending);
    }
}
