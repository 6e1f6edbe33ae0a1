/*
 * Runs one of three database jobs when invoked, chosen by kind; for 0 and 1 the target is a
 * ProductContext and value a row id, otherwise the target is the AppDatabase and value a time in
 * milliseconds. Each job returns the result of its last executeSql call.
 */
package app.routes;

import android.app.Application;
import android.os.Build;
import android.provider.Settings;

import java.util.Objects;

import app.actions.BackgroundAction;
import app.actions.DatabaseHelper;
import app.core.ApiErrors;
import app.core.DbMapUtils;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

/**
 * Small database jobs: deactivating a product (0), deleting a category (1)
 * and start-up housekeeping (any other kind).
 */
public final class RepositoryTask implements Function0<Object> {
    /**
     * Decides how invoke casts target, so the kind, target and value passed to the constructor
     * must agree.
     */
    public final int kind;
    public final Object target;
    public final long value;

    public RepositoryTask(Object target, long value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final Object invoke() {
        long value = this.value;
        Object target = this.target;
        switch (this.kind) {
            case 0:
                {
                    Object[] args = new Object[2];
                    AppDatabase app = ((ProductContext) target).getApp();
                    DatabaseHelper db = app.database;
                    // The product row is kept with active=0 rather than deleted, so queries
                    // filtered on active=1, like the importer's, skip it.
                    args[0] = app.currentTime();
                    args[1] = value;
                    return db.executeSql("UPDATE products SET active=0, updated_at=? WHERE id=?", args);
                }
            case 1:
                {
                    ProductContext repository = (ProductContext) target;
                    if (DbMapUtils.queryLong(repository.getApp().database, "SELECT COUNT(*) FROM products WHERE category_id=? AND active=1", value) > 0L) {
                        ApiErrors.throwBadRequest("Kategori masih berisi barang");
                        throw null;
                    }
                    AppDatabase app = repository.getApp();
                    // Only inactive products can still reference the category here; their link is
                    // cleared before the delete so none is left pointing at a removed id.
                    app.database.executeSql("UPDATE products SET category_id=NULL WHERE category_id=?", value);
                    Object[] args = {value};
                    return app.database.executeSql("DELETE FROM categories WHERE id=?", args);
                }
            default:
                {
                    AppDatabase app = (AppDatabase) target;
                    DbSchema.seedDefaultSettings(app.database);
                    // When no android_id is returned, the device id is built from "unknown-" plus
                    // the device model, so a code is always computed.
                    String androidId = Settings.Secure.getString(((Application) app.storage.addedFragments).getContentResolver(), "android_id");
                    String deviceCode = LicenseVerifier.deviceId(androidId == null ? "unknown-" + Build.MODEL : androidId);
                    // The setting is written only when it differs from the stored one.
                    if (!Objects.equals(app.getSetting("device_code"), deviceCode)) {
                        app.runInTransaction(new BackgroundAction(app, "device_code", deviceCode, 7));
                    }
                    // Trial lasts 7 days from the first start.
                    String installAt = app.getSetting("install_at");
                    // install_at and trial_end are written together on first start; the block
                    // below repairs a missing trial_end alone.
                    if (installAt == null || installAt.length() == 0) {
                        String installText = String.valueOf(value);
                        app.runInTransaction(new BackgroundAction(app, "install_at", installText, 7));
                        // 604800000 ms is 7 × 24 × 3600 × 1000, so with value as the start time
                        // the trial ends exactly one week later.
                        String trialEndText = String.valueOf(value + 604800000L);
                        app.runInTransaction(new BackgroundAction(app, "trial_end", trialEndText, 7));
                    }
                    String trialEnd = app.getSetting("trial_end");
                    if (trialEnd == null || trialEnd.length() == 0) {
                        String storedInstall = app.getSetting("install_at");
                        Long parsed;
                        long installTime;
                        // An install time that is missing or not a number falls back to value.
                        if (storedInstall != null && (parsed = StringsKt.toLongOrNull(storedInstall)) != null) {
                            installTime = parsed;
                        } else {
                            installTime = value;
                        }
                        String trialEndText = String.valueOf(installTime + 604800000L);
                        app.runInTransaction(new BackgroundAction(app, "trial_end", trialEndText, 7));
                    }
                    // Keep 90 days of activity log and 30 days of sessions.
                    Object[] args = {value - 7776000000L};
                    // Cutoffs are value minus 90 × 86400000 = 7776000000 ms and 30 × 86400000 =
                    // 2592000000 ms; only rows strictly older than these are deleted.
                    DatabaseHelper db = app.database;
                    db.executeSql("DELETE FROM activity_log WHERE created_at < ?", args);
                    return db.executeSql("DELETE FROM sessions WHERE last_seen < ?", value - 2592000000L);
                }
        }
    }
}
