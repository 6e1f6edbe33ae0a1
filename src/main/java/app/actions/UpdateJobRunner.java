/*
 * Runs one scheduled update job. With installUpdate set, it calls AppUpdater.checkAndUpdate.
 * Otherwise, and only when the database reports setup done, it registers the device through the
 * database's scheduler and then shows the update notification. Any Exception is swallowed, so the
 * job reaches jobFinished whether the work succeeded or not.
 */
package app.actions;

import android.app.job.JobParameters;
import android.content.Context;

import app.core.AppUpdater;

import app.routes.AppDatabase;

import id.sr12.kasir.KasirApplication;
import id.sr12.kasir.UpdateJobService;

import kotlin.jvm.internal.Intrinsics;

/**
 * job body that either checks for and installs an update, or syncs with the maker's server and
 * shows the update notification
 */
public final class UpdateJobRunner implements Runnable {
    public final boolean installUpdate;
    public final UpdateJobService service;
    public final JobParameters jobParameter;

    public UpdateJobRunner(boolean installUpdate, UpdateJobService service, JobParameters jobParams) {
        this.installUpdate = installUpdate;
        this.service = service;
        this.jobParameter = jobParams;
    }

    @Override
    public final void run() {
        UpdateJobService service = this.service;
        try {
            if (this.installUpdate) {
                Context appCtx = service.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(appCtx, "getApplicationContext(...)");
                AppUpdater.checkAndUpdate(appCtx);
            } else {
                Context appCtx2 = service.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(appCtx2, "getApplicationContext(...)");
                final AppDatabase store = KasirApplication.databaseFactory.getDatabase(appCtx2);
                // Before setup is done, neither registration nor the notification happens, and the
                // job simply finishes.
                if (store.isSetupDone()) {
                    store.scheduler.registerDevice(5000, 10000);
                    // Shown only after registerDevice returns without throwing, because an
                    // exception skips straight to the catch.
                    AppUpdater.showUpdateNotification(appCtx2, false);
                }
            }
        } catch (Exception e) {
        }
        // Runs after success and after any caught Exception alike. Passing false tells
        // JobScheduler not to reschedule, so a failed attempt waits for the next scheduled job.
        service.jobFinished(this.jobParameter, false);
    }
}
