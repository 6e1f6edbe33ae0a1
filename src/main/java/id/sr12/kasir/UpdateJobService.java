/*
 * Runs an update job by passing the job's "auto" flag to an UpdateJobRunner on a new thread.
 * onStartJob returns true because the work continues after it returns, and onStopJob returns
 * false, so a stopped job is not rescheduled.
 */
package id.sr12.kasir;

import app.actions.UpdateJobRunner;

import kotlin.jvm.internal.Intrinsics;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;

public final class UpdateJobService extends JobService {
    @Override
    public final boolean onStartJob(final JobParameters params) {
        Intrinsics.checkNotNullParameter(params, "params");
        PersistableBundle extras = params.getExtras();
        // A job scheduled without the extra runs with auto false.
        final boolean auto = extras.getBoolean("auto", false);
        new Thread(new UpdateJobRunner(auto, this, params)).start();
        return true;
    }

    @Override
    public final boolean onStopJob(JobParameters params) {
        Intrinsics.checkNotNullParameter(params, "params");
        return false;
    }
}
