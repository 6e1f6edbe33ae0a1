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
 * The Google Drive backup alarm.
 */
public final class DriveAlarms {
    private DriveAlarms() {
    }

    /**
     * Arms the daily alarm at drive_time (HH:mm, default 21:00) that fires DriveAlarmReceiver;
     * with drive_auto off the alarm is cancelled.
     */
    public static void schedule(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences prefs = context.getSharedPreferences("kasir", 0);
        // setDriveSchedule stores the page's time unchecked, so armDaily checks it.
        armDaily(context, 46, DriveAlarmReceiver.class, prefs.getBoolean("drive_auto", true), prefs.getString("drive_time", "21:00"), "21:00");
    }

    /**
     * Arms a once-a-day alarm that fires receiver at time (HH:mm; one that is not HH:mm falls back
     * to fallback), or cancels it when on is false. Arming again replaces the earlier alarm; a
     * time already past today is armed for tomorrow.
     */
    public static void armDaily(Context context, int requestCode, Class<?> receiver, boolean on, String time, String fallback) {
        PendingIntent pending = PendingIntent.getBroadcast(context, requestCode, new Intent(context, receiver), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        if (alarms == null) {
            return;
        }
        if (!on) {
            alarms.cancel(pending);
            return;
        }
        if (time == null || !Pattern.compile("^([01]\\d|2[0-3]):[0-5]\\d$").matcher(time).matches()) {
            time = fallback;
        }
        Calendar next = Calendar.getInstance();
        next.set(Calendar.HOUR_OF_DAY, Integer.parseInt(time.substring(0, 2)));
        next.set(Calendar.MINUTE, Integer.parseInt(time.substring(3, 5)));
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        if (next.getTimeInMillis() <= System.currentTimeMillis()) {
            next.add(Calendar.DAY_OF_YEAR, 1);
        }
        alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.getTimeInMillis(), pending);
    }
}
