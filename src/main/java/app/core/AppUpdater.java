package app.core;

import alarms.DriveAlarms;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;

import app.actions.DriveBackup;
import app.actions.PackageInstallCompat;

import app.routes.AppDatabase;
import app.routes.PinHasher;

import id.sr12.kasir.KasirApplication;
import id.sr12.kasir.MainActivity;
import id.sr12.kasir.UpdateAlarmReceiver;
import id.sr12.kasir.UpdateStatusReceiver;

import kotlin.io.ByteStreamsKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

/**
 * App update: the update the maker's server reports (LicenseManager.getUpdateInfo) is backed up
 * for, downloaded, checked and installed; its state is read by the bridge's updateStatus.
 */
public final class AppUpdater {
    /**
     * idle, backup, download, verify (the file is checked and kept), install (session committed)
     * or error; backup, download and verify count as running.
     */
    public static volatile String status = "idle";
    /** Percent of the download, 0 to 100. */
    public static volatile int progress = 0;
    public static volatile String errorMessage;
    /** What the backup before the update gave, shown beside the status. */
    public static volatile String statusText;
    /** The last downloaded and checked update file. */
    public static volatile File updateFile;
    /** An installer confirmation that arrived while the activity was away; started on resume. */
    public static volatile Intent updateIntent;
    /** The activity while it is in front; cleared on pause. */
    public static volatile WeakReference<MainActivity> activityRef;

    private AppUpdater() {
    }

    /**
     * Arms the daily alarm at update_time (HH:mm, default 23:00) that fires UpdateAlarmReceiver;
     * with update_auto off the alarm is cancelled.
     */
    public static void scheduleUpdateAlarm(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        SharedPreferences prefs = context.getSharedPreferences("kasir", 0);
        DriveAlarms.armDaily(context, 47, UpdateAlarmReceiver.class, prefs.getBoolean("update_auto", true), prefs.getString("update_time", "23:00"), "23:00");
    }

    /**
     * Backs up the data, downloads the reported update into cacheDir/share with its progress, and
     * keeps it as updateFile only when its size and SHA-256 match. onProgress (may be null) is
     * called at each phase and percent. Ends in status verify; the caller installs.
     */
    public static File downloadUpdate(Context context, Function0<?> onProgress) throws Exception {
        Intrinsics.checkNotNullParameter(context, "context");
        AppDatabase store = KasirApplication.databaseFactory.getDatabase(context);
        LinkedHashMap<Object, Object> info = store.scheduler.getUpdateInfo();
        if (info == null) {
            throw new IllegalStateException("Tidak ada update baru");
        }
        String url = (String) info.get("url");
        if (url == null || StringsKt.isBlank(url)) {
            throw new IllegalStateException("Alamat unduhan update tidak ada");
        }
        // A path is taken relative to the maker's server, as LicenseManager.request does.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = StringsKt.trimEnd(store.storage.serverUrl, new char[]{'/'}) + (url.startsWith("/") ? url : "/" + url);
        }
        Object sizeValue = info.get("size");
        long size = sizeValue instanceof Number ? ((Number) sizeValue).longValue() : 0L;
        String sha256 = (String) info.get("sha256");
        updateFile = null;
        errorMessage = null;
        statusText = null;
        progress = 0;
        status = "backup";
        report(onProgress);
        try {
            File backup = store.backupStore.createAutoBackup("update");
            statusText = "Backup data tersimpan: " + backup.getName();
        } catch (Exception e) {
            // The update keeps the app's data, so a failed backup is reported but does not stop it.
            statusText = "Backup gagal: " + e.getMessage();
        }
        status = "download";
        report(onProgress);
        File dir = new File(context.getCacheDir(), "share");
        dir.mkdirs();
        String name = Pattern.compile("[^A-Za-z0-9._-]").matcher("Kasir12-" + info.get("version") + ".apk").replaceAll("_");
        File target = new File(dir, name);
        File part = new File(dir, name + ".part");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        long written = 0L;
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("User-Agent", "PosClient/" + store.storage.versionName);
            int code = conn.getResponseCode();
            if (code != 200) {
                throw new IOException("Unduhan update gagal (HTTP " + code + ")");
            }
            long total = size > 0 ? size : conn.getContentLengthLong();
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    digest.update(buffer, 0, read);
                    written += read;
                    if (total > 0) {
                        int percent = (int) Math.min(100L, written * 100L / total);
                        // The page is told only when the percent changes.
                        if (percent != progress) {
                            progress = percent;
                            report(onProgress);
                        }
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } catch (Exception e) {
            part.delete();
            throw e;
        } finally {
            conn.disconnect();
        }
        status = "verify";
        progress = 100;
        report(onProgress);
        if (size > 0 && written != size) {
            part.delete();
            throw new IOException("Ukuran berkas update tidak cocok");
        }
        if (sha256 != null && !StringsKt.isBlank(sha256) && !PinHasher.toHex(digest.digest()).equalsIgnoreCase(sha256.trim())) {
            part.delete();
            throw new IOException("Berkas update rusak (SHA-256 tidak cocok)");
        }
        target.delete();
        if (!part.renameTo(target)) {
            part.delete();
            throw new IOException("Berkas update tidak bisa disimpan");
        }
        updateFile = target;
        return target;
    }

    /**
     * Writes the file into a PackageInstaller session and commits it; the result reaches
     * UpdateStatusReceiver through a mutable PendingIntent (the installer fills in the status).
     * The installed version is kept as update_from for "updated from".
     */
    public static void installPackage(Context context, File file) throws IOException {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(file, "file");
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(context.getPackageName());
        params.setSize(file.length());
        // From API 31 an app that installed itself may update without asking the user.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PackageInstallCompat.setNoUserAction(params);
        }
        int sessionId = installer.createSession(params);
        PackageInstaller.Session session = installer.openSession(sessionId);
        try {
            OutputStream out = session.openWrite("base.apk", 0L, file.length());
            try {
                InputStream in = new FileInputStream(file);
                try {
                    ByteStreamsKt.copyTo(in, out, 65536);
                } finally {
                    in.close();
                }
                session.fsync(out);
            } finally {
                out.close();
            }
            Object from = KasirApplication.databaseFactory.getDatabase(context).storage.versionName;
            // commit() rather than apply(): the process may be replaced right after the install.
            context.getSharedPreferences("kasir", 0).edit().putString("update_from", from != null ? from.toString() : null).commit();
            PendingIntent result = PendingIntent.getBroadcast(context, sessionId, new Intent(context, UpdateStatusReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            status = "install";
            session.commit(result.getIntentSender());
        } catch (Exception e) {
            session.abandon();
            throw e;
        } finally {
            session.close();
        }
    }

    /**
     * Hands the file to the system installer through ShareProvider
     * (content://id.sr12.kasir.share/name).
     */
    public static void shareApk(Context context, File file) throws IOException {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(file, "file");
        // downloadUpdate keeps the file in cacheDir/share, which ShareProvider serves.
        Uri uri = Uri.parse("content://id.sr12.kasir.share/" + file.getName());
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
        // The system installer reports nothing back, so the updater is idle again.
        status = "idle";
    }

    /**
     * The alarm's job: syncs with the maker's server, then with update_auto on (and Wi-Fi when
     * update_wifi asks for it, install permission, and an update of mode auto) downloads and
     * installs the update; otherwise, or when that fails, posts the update notification.
     */
    public static void checkAndUpdate(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        AppDatabase store = KasirApplication.databaseFactory.getDatabase(context);
        // nothing happens before setup is done
        if (!store.isSetupDone()) {
            return;
        }
        try {
            store.scheduler.registerDevice(5000, 10000);
        } catch (Exception e) {
            // Offline: the update information stored by the last sync is used.
        }
        LinkedHashMap<Object, Object> info = store.scheduler.getUpdateInfo();
        if (info == null || "backup".equals(status) || "download".equals(status) || "verify".equals(status)) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("kasir", 0);
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        boolean metered = connectivity == null || connectivity.isActiveNetworkMetered();
        if (!prefs.getBoolean("update_auto", true) || !"auto".equals(info.get("mode")) || (prefs.getBoolean("update_wifi", false) && metered) || !context.getPackageManager().canRequestPackageInstalls()) {
            showUpdateNotification(context, false);
            return;
        }
        try {
            File apk = downloadUpdate(context, null);
            installPackage(context, apk);
        } catch (Exception e) {
            String message = e.getMessage();
            status = "error";
            errorMessage = message != null ? message : "Update gagal";
            showUpdateNotification(context, false);
        }
    }

    /**
     * Notification 9 on channel "update", opening MainActivity at route /update. installReady:
     * an installer confirmation waits (stored in updateIntent); otherwise it tells of the new
     * version and is posted only while an update is reported.
     */
    public static void showUpdateNotification(Context context, boolean installReady) {
        Intrinsics.checkNotNullParameter(context, "context");
        String title;
        String text;
        if (installReady) {
            title = "Update Kasir12 siap dipasang";
            text = "Ketuk untuk menyelesaikan pemasangan.";
        } else {
            LinkedHashMap<Object, Object> info;
            try {
                info = KasirApplication.databaseFactory.getDatabase(context).scheduler.getUpdateInfo();
            } catch (Exception e) {
                info = null;
            }
            if (info == null) {
                return;
            }
            title = "Versi baru Kasir12 tersedia";
            text = "Versi " + info.get("version") + " siap dipasang. Ketuk untuk memperbarui.";
        }
        DriveBackup.postRouteNotification(context, "update", 9, android.R.drawable.stat_sys_download_done, title, text, "/update");
    }

    // A failing progress push must not stop the download.
    private static void report(Function0<?> onProgress) {
        if (onProgress == null) {
            return;
        }
        try {
            onProgress.invoke();
        } catch (Exception e) {
        }
    }
}
