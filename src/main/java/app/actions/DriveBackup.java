package app.actions;

import alarms.DriveAlarms;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.routes.AppDatabase;
import app.routes.DateUtils;

import com.google.android.gms.auth.api.identity.AuthorizationRequest;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.Task;

import id.sr12.kasir.KasirApplication;
import id.sr12.kasir.MainActivity;
import id.sr12.kasir.StockAlarmReceiver;

import kotlin.collections.CollectionsKt;
import kotlin.io.ByteStreamsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The holder of the one store database (KasirApplication.databaseFactory), the Google Drive backups
 * (Drive REST API v3 with the access token of the drive.file authorization) and the daily stock
 * reminder.
 */
public final class DriveBackup {
    public static final DriveBackup INSTANCE = new DriveBackup();
    /** Google's API address, as the callers name it in their request addresses. */
    public static final String GOOGLE_API = "https://www.googleapis.com";
    /**
     * The Drive address every request goes to: Google's by default; the start command and the
     * tests point it at a replacement server.
     */
    public static volatile String driveUrl = GOOGLE_API;
    // Separates the metadata and the content of a multipart upload.
    private static final String BOUNDARY = "kasir12_drive_backup_3f9c1e7a";
    // Names of the backup files on Drive; the listing keeps only these.
    private static final String FILE_PREFIX = "kasir-sr12-backup-";

    public DriveBackup() {
    }

    /**
     * The store database, created on first use (data folder files/kasir, file kasir.db) and kept
     * in KasirApplication.database for the life of the process.
     */
    public final AppDatabase getDatabase(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        AppDatabase app = KasirApplication.database;
        if (app != null) {
            return app;
        }
        synchronized (DriveBackup.class) {
            app = KasirApplication.database;
            if (app == null) {
                // AppInfoRegistry makes the data folder, so it comes before the database file is
                // opened in it.
                AppInfoRegistry info = new AppInfoRegistry((Application) context.getApplicationContext());
                File file = new File((File) info.dataDir, "kasir.db");
                app = new AppDatabase(new DatabaseHelper(file), info);
                KasirApplication.database = app;
            }
            return app;
        }
    }

    /**
     * Arms the stock reminder for the next 08:00; StockAlarmReceiver arms it again each time it
     * fires, so it comes once a day. Arming again replaces the earlier alarm.
     */
    public static void scheduleStockAlarm(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        DriveAlarms.armDaily(context, 45, StockAlarmReceiver.class, true, "08:00", "08:00");
    }

    /**
     * Notification 8 on channel "stok", opening MainActivity at route /produk?f=perhatian: the
     * products to order (flag "order" with a suggested quantity, as the order view lists them) and
     * the sold-out products marked best seller. Nothing is posted when none needs attention or
     * when stock_notify is "0".
     */
    public static void showStockAlert(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        AppDatabase app = KasirApplication.databaseFactory.getDatabase(context);
        if (Intrinsics.areEqual(app.getSetting("stock_notify"), "0")) {
            return;
        }
        int order = 0;
        int soldOut = 0;
        for (LinkedHashMap<String, Object> product : app.products.listActiveProducts()) {
            long stock = ((Number) product.get("stock")).longValue();
            if (Intrinsics.areEqual(product.get("flag"), "order") && ((Number) product.get("suggest")).longValue() > 0L) {
                order++;
            } else if (stock <= 0L && Intrinsics.areEqual(product.get("best"), Boolean.TRUE)) {
                soldOut++;
            }
        }
        if (order + soldOut == 0) {
            return;
        }
        String title = (order + soldOut) + " produk perlu perhatian";
        String text = order + " perlu order, " + soldOut + " stok habis yang biasa terjual. Ketuk untuk melihat.";
        postRouteNotification(context, "stok", 8, android.R.drawable.stat_sys_warning, title, text, "/produk?f=perhatian");
    }

    /**
     * Posts notification id on channel, which opens MainActivity at route (one of its allowed
     * routes) and goes away when tapped.
     */
    public static void postRouteNotification(Context context, String channel, int id, int icon, String title, String text, String route) {
        Intent open = new Intent(context, MainActivity.class).putExtra("route", route).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pending = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = new Notification.Builder(context, channel)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(text)
                .setContentIntent(pending)
                .setAutoCancel(true)
                .build();
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.notify(id, notification);
        }
    }

    /**
     * Uploads a backup of the store data (ApiRouter.buildBackupJson) to the account's Drive as a
     * new file and records its time in pref drive_last and setting drive_last_backup. Answers
     * {"ok": true, "id", "name", "time", "size"}. auto marks the file of the nightly job.
     */
    public final JSONObject uploadBackup(Context context, String token, boolean auto) throws JSONException {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(token, "token");
        AppDatabase app = KasirApplication.databaseFactory.getDatabase(context);
        byte[] backup = app.backups.buildBackupJson();
        long now = app.currentTime();
        String name = FILE_PREFIX + (auto ? "auto-" : "") + DateUtils.epochMillisToLocalDateTime(now).format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmm")) + ".json";
        String metadata = new JSONObject().put("name", name).put("mimeType", "application/json").toString();
        // multipart/related: the file's metadata first, then its content.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] head = ("--" + BOUNDARY + "\r\nContent-Type: application/json; charset=UTF-8\r\n\r\n" + metadata + "\r\n--" + BOUNDARY + "\r\nContent-Type: application/json\r\n\r\n").getBytes(Charsets.UTF_8);
        body.write(head, 0, head.length);
        body.write(backup, 0, backup.length);
        byte[] tail = ("\r\n--" + BOUNDARY + "--\r\n").getBytes(Charsets.UTF_8);
        body.write(tail, 0, tail.length);
        JSONObject file = new JSONObject(new String(sendDriveRequestOptional(token, "POST", GOOGLE_API + "/upload/drive/v3/files?uploadType=multipart&fields=id,name,createdTime,size", body.toByteArray()), Charsets.UTF_8));
        context.getSharedPreferences("kasir", 0).edit().putLong("drive_last", now).apply();
        app.saveSetting("drive_last_backup", String.valueOf(now));
        JSONObject result = new JSONObject().put("ok", true);
        result.put("id", file.optString("id"));
        result.put("name", file.optString("name", name));
        result.put("time", now);
        return result.put("size", backup.length);
    }

    /**
     * The account's backup files on Drive, newest first, as [{"id", "name", "time" (epoch
     * millis), "size" (bytes)}].
     */
    public final JSONArray listBackups(String token) throws JSONException {
        Intrinsics.checkNotNullParameter(token, "token");
        String query = Uri.encode("name contains '" + FILE_PREFIX + "' and trashed=false");
        byte[] answer = sendDriveRequestOptional(token, "GET", GOOGLE_API + "/drive/v3/files?q=" + query + "&orderBy=createdTime%20desc&pageSize=100&fields=files(id,name,createdTime,size)", null);
        JSONArray files = new JSONObject(new String(answer, Charsets.UTF_8)).optJSONArray("files");
        JSONArray list = new JSONArray();
        if (files == null) {
            return list;
        }
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.getJSONObject(i);
            long time;
            try {
                time = Instant.parse(file.optString("createdTime")).toEpochMilli();
            } catch (Exception e) {
                time = 0L;
            }
            // Drive gives the size as a decimal string; optLong reads it as a number.
            list.put(new JSONObject().put("id", file.optString("id")).put("name", file.optString("name")).put("time", time).put("size", file.optLong("size", 0L)));
        }
        return list;
    }

    /**
     * A Drive access token without any screen, for the backup job: null when the account has not
     * yet consented (the consent needs the activity). A failed authorization throws its error.
     */
    public static String getDriveAccessToken(Context context) throws Exception {
        Intrinsics.checkNotNullParameter(context, "context");
        List scopes = CollectionsKt.listOf(new Scope("https://www.googleapis.com/auth/drive.file"));
        Task<AuthorizationResult> task = Identity.getAuthorizationClient(context).authorize(AuthorizationRequest.builder().setRequestedScopes(scopes).build());
        final CountDownLatch done = new CountDownLatch(1);
        final Object[] outcome = new Object[1];
        // The listeners run on the thread that completes the task; this one waits for it.
        Executor direct = command -> command.run();
        task.addOnSuccessListener(direct, result -> {
            outcome[0] = result;
            done.countDown();
        });
        task.addOnFailureListener(direct, e -> {
            outcome[0] = e;
            done.countDown();
        });
        task.addOnCanceledListener(direct, done::countDown);
        if (!done.await(60L, TimeUnit.SECONDS)) {
            throw new IOException("Masuk Google tidak menjawab");
        }
        if (outcome[0] instanceof Exception) {
            throw (Exception) outcome[0];
        }
        AuthorizationResult result = (AuthorizationResult) outcome[0];
        if (result == null || result.hasResolution()) {
            return null;
        }
        return result.getAccessToken();
    }

    /**
     * The one Drive call: method on url with the bearer token. An address on Google's API goes to
     * driveUrl instead. A body is sent as the multipart upload (metadata and content). Answers the
     * response bytes; an answer other than 2xx throws with Drive's message, a failed connection
     * throws IOException (not declared: it leaves unwrapped).
     */
    public final byte[] sendDriveRequestOptional(String token, String method, String url, byte[] body) {
        Intrinsics.checkNotNullParameter(token, "token");
        Intrinsics.checkNotNullParameter(method, "method");
        Intrinsics.checkNotNullParameter(url, "url");
        String target = url.startsWith(GOOGLE_API) ? StringsKt.trimEnd(driveUrl, new char[]{'/'}) + url.substring(GOOGLE_API.length()) : url;
        HttpURLConnection conn = null;
        int code;
        byte[] answer;
        try {
            conn = (HttpURLConnection) new URL(target).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(60000);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "multipart/related; boundary=" + BOUNDARY);
                conn.setFixedLengthStreamingMode(body.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    out.close();
                }
            }
            code = conn.getResponseCode();
            InputStream in = code >= 200 && code < 300 ? conn.getInputStream() : conn.getErrorStream();
            answer = new byte[0];
            if (in != null) {
                try {
                    answer = ByteStreamsKt.readBytes(in);
                } finally {
                    in.close();
                }
            }
        } catch (IOException e) {
            throw rethrow(new IOException("Tidak bisa terhubung ke Google Drive. Periksa koneksi internet lalu coba lagi.", e));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        if (code < 200 || code >= 300) {
            // Drive's errors are {"error": {"code", "message"}}.
            String message = null;
            try {
                JSONObject error = new JSONObject(new String(answer, Charsets.UTF_8)).optJSONObject("error");
                message = error != null ? error.optString("message", null) : null;
            } catch (Exception e) {
            }
            throw new IllegalStateException("Google Drive gagal (HTTP " + code + ")" + (message != null ? ": " + message : ""));
        }
        return answer;
    }

    // Lets checked exceptions pass without being declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
