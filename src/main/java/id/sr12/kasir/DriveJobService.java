/*
 * Runs the job that DriveAlarmReceiver queues. The work goes to an ActionRunnable on a new thread,
 * so onStartJob returns true to keep the job open, and onStopJob returns true to ask for a
 * reschedule.
 */
package id.sr12.kasir;

import app.actions.ActionRunnable;

import kotlin.jvm.internal.Intrinsics;

import android.app.job.JobParameters;
import android.app.job.JobService;

public final class DriveJobService extends JobService {
    @Override
    public final boolean onStartJob(final JobParameters params) {
        Intrinsics.checkNotNullParameter(params, "params");
        new Thread(new ActionRunnable(0, this, params)).start();
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        Intrinsics.checkNotNullParameter(params, "params");
        return true;
    }
}
