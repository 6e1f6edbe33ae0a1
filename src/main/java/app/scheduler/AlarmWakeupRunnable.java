package app.scheduler;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

public final class AlarmWakeupRunnable implements Runnable {
    /**
     * One shared instance serves all callers; the class holds no state.
     */
    public static final AlarmWakeupRunnable INSTANCE = new AlarmWakeupRunnable();

    @Override
    public final void run() {
        int wakeupCount = AlarmManagerSchedulerBroadcastReceiver.a;
    }
}
