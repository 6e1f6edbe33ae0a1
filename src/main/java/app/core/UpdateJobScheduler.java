/*
 * Queues a JobScheduler job for UpdateJobService that needs any network connection and has a
 * deadline by which it must run. The automatic flag reaches the service as the "auto" extra.
 */
package app.core;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import id.sr12.kasir.UpdateJobService;

import java.util.concurrent.TimeUnit;

public abstract class UpdateJobScheduler {

    public static void scheduleUpdate(Context context, boolean automatic) {
        // Separate ids keep automatic and manual requests from replacing each other, because
        // scheduling an existing id replaces the pending job. Automatic jobs get a 2-hour deadline
        // and manual jobs 12.
        int jobId = automatic ? 46 : 45;
        long deadlineHours = automatic ? 2L : 12L;

        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(context, UpdateJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setOverrideDeadline(TimeUnit.HOURS.toMillis(deadlineHours));

        PersistableBundle extras = new PersistableBundle();
        extras.putBoolean("auto", automatic);
        builder.setExtras(extras);
        JobInfo info = builder.build();

        // Any exception, including one from a null scheduler, is dropped, so the caller gets no
        // sign of failure.
        try {
            JobScheduler scheduler = context.getSystemService(JobScheduler.class);
            scheduler.schedule(info);
        } catch (Exception ignored) {
        }
    }
}
