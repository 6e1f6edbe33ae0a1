/*
 * Exposes methods to the page in the activity's WebView through @JavascriptInterface, so each runs
 * on a thread the WebView owns rather than the UI thread. Calls that need the UI, a permission or
 * a system picker move to the activity with runOnUiThread. Slower work such as sharing and updates
 * runs on a fresh thread through runInBackground. Asynchronous answers go back to the page through
 * MainActivity.sendCallback, keyed by the caller's cbId, while info and status calls return JSON
 * strings directly. Settings live in the "kasir" shared preferences, and update state is read from
 * and reset in AppUpdater's static fields.
 */
package app.actions;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.util.Base64;

import app.core.AppUpdater;
import app.core.NetworkAddressUtils;

import id.sr12.kasir.KasirApplication;
import id.sr12.kasir.MainActivity;

import java.io.File;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import alarms.DriveAlarms;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

// ═══════════════════════════════════════════════════════════
// JS BRIDGE
// ═══════════════════════════════════════════════════════════
public final class JsBridge {
    /**
     * The one activity every call reads preferences from, dispatches work to and sends callbacks
     * through.
     */
    public final MainActivity activity;

    public JsBridge(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    /**
     * Builds {"ok":false,"error":...}. A null message falls back to a fixed default text, so the
     * page always receives a string.
     */
    public static JSONObject errorJson(String error) {
        try {
            JSONObject json = new JSONObject().put("ok", false);
            if (error == null) {
                error = "Terjadi kesalahan";
            }
            return json.put("error", error);
        } catch (Throwable thrown) {
            // JSONObject.put declares JSONException, and rethrow passes it on unchecked, so this
            // helper needs no throws clause.
            throw rethrow(thrown);
        }
    }

    /**
     * Returns a fresh {"ok":true} for callbacks that carry no other data.
     */
    public static JSONObject okJson(JsBridge bridge) {
        try {
            return new JSONObject().put("ok", true);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @android.webkit.JavascriptInterface
    public final void saveFile(String base64, String fileName, String mime, String cbId) {
        Intrinsics.checkNotNullParameter(base64, "base64");
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        Intrinsics.checkNotNullParameter(mime, "mime");
        Intrinsics.checkNotNullParameter(cbId, "cbId");
        // The whole payload is decoded before the picker opens, and the bytes wait in the result
        // handler until the user picks a destination. A malformed string makes Base64.decode throw
        // IllegalArgumentException on this calling thread, and then no picker appears.
        byte[] decoded = Base64.decode(base64, 0);
        // CREATE_DOCUMENT with the openable category lets the user choose where to save; the title
        // extra only suggests fileName, and mime sets the document type.
        Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType(mime).putExtra("android.intent.extra.TITLE", fileName);
        Intrinsics.checkNotNullExpressionValue(intent, "putExtra(...)");
        SaveFileResult result = new SaveFileResult(this, cbId, decoded, fileName);
        Activity activity = this.activity;
        // the document picker is launched on the UI thread, its result goes to the callback
        activity.runOnUiThread(new DeferredLauncher(activity, result, intent, 2));
    }

    @android.webkit.JavascriptInterface
    public final void pickFile(String mime, String cbId) {
        Intrinsics.checkNotNullParameter(mime, "mime");
        Intrinsics.checkNotNullParameter(cbId, "cbId");
        String mimeType = mime;
        if (StringsKt.isBlank(mimeType)) {
            mimeType = "*/*";
        }
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType(mimeType);
        Intrinsics.checkNotNullExpressionValue(intent, "setType(...)");
        PickFileResult result = new PickFileResult(this, cbId);
        Activity activity = this.activity;
        activity.runOnUiThread(new DeferredLauncher(activity, result, intent, 2));
    }

    @android.webkit.JavascriptInterface
    public final void scan(String cbId) {
        Intrinsics.checkNotNullParameter(cbId, "cbId");
        // Only cbId is handed over; scanning and its answer happen in the task on the UI thread.
        this.activity.runOnUiThread(new CodeScannerSetup(this, cbId, 0));
    }

    @android.webkit.JavascriptInterface
    public final void openUrl(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        // The URL is passed on as given, with no format check here.
        this.activity.runOnUiThread(new CodeScannerSetup(this, url, 1));
    }

    @android.webkit.JavascriptInterface
    public final String info() throws JSONException {
        JSONObject json = new JSONObject();
        DriveBackup factory = KasirApplication.databaseFactory;
        Application application = this.activity.getApplication();
        Intrinsics.checkNotNullExpressionValue(application, "getApplication(...)");
        // Opens the database through the application-wide factory on this calling thread. It
        // returns its stored version name, the SDK level and the manufacturer and model joined by
        // a space.
        return json.put("version", (String) factory.getDatabase(application).storage.versionName).put("sdk", Build.VERSION.SDK_INT).put("model", Build.MANUFACTURER + " " + Build.MODEL).toString();
    }

    @android.webkit.JavascriptInterface
    public final void askNotifications() {
        // No cbId is taken, so the page gets no callback tied to this request.
        this.activity.requestNotificationPermission(new ResultMapper(1));
    }

    @android.webkit.JavascriptInterface
    public final void print(String address, String base64, String cbId) {
        Intrinsics.checkNotNullParameter(address, "address");
        Intrinsics.checkNotNullParameter(base64, "base64");
        Intrinsics.checkNotNullParameter(cbId, "cbId");
        BluetoothPermissionCallback action = new BluetoothPermissionCallback(this, cbId, address, base64);
        Activity activity = this.activity;
        // From Android 12 (S) BLUETOOTH_CONNECT is a runtime permission, so the request goes
        // through the UI thread first. On older releases the action is invoked at once with TRUE
        // on this calling thread, because there is no runtime grant to ask for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            activity.runOnUiThread(new DeferredLauncher(activity, "android.permission.BLUETOOTH_CONNECT", action, 0));
        } else {
            action.invoke(Boolean.TRUE);
        }
    }

    @android.webkit.JavascriptInterface
    public final void listPrinters(String cbId) {
        Intrinsics.checkNotNullParameter(cbId, "cbId");
        KeyedAction listener = new KeyedAction(1, this, cbId);
        Activity activity = this.activity;
        // Same permission gate as print, with the listing action in place of the print action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            activity.runOnUiThread(new DeferredLauncher(activity, "android.permission.BLUETOOTH_CONNECT", listener, 0));
        } else {
            listener.invoke(Boolean.TRUE);
        }
    }

    @android.webkit.JavascriptInterface
    public final void shareFile(String base64, String fileName, String mime, String cbId) {
        Intrinsics.checkNotNullParameter(base64, "base64");
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        Intrinsics.checkNotNullParameter(mime, "mime");
        Intrinsics.checkNotNullParameter(cbId, "cbId");
        // The payload is decoded and shared on a new thread, not on the WebView thread. shareImage
        // uses the same task class, built with a different kind.
        runInBackground(cbId, new ShareFileTask(this, fileName, base64, mime, 1));
    }

    @android.webkit.JavascriptInterface
    public final void shareImage(String base64Png, String fileName, String mime, String cbId) {
        Intrinsics.checkNotNullParameter(base64Png, "base64Png");
        Intrinsics.checkNotNullParameter(fileName, "fileName");
        Intrinsics.checkNotNullParameter(cbId, "cbId");
        // Unlike shareFile, mime is passed on without a null check.
        runInBackground(cbId, new ShareFileTask(this, fileName, base64Png, mime, 0));
    }

    public final void runInBackground(String cbId, Function0 task) {
        // Each call starts its own unpooled thread, so concurrent calls run in parallel. The
        // launcher receives the task together with the bridge and cbId.
        new Thread(new DeferredLauncher(task, this, cbId)).start();
    }

    @android.webkit.JavascriptInterface
    public final boolean multiKasir() {
        MainActivity ctx = this.activity;
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        // Defaults to false when the flag was never written.
        return ctx.getSharedPreferences("kasir", 0).getBoolean("multi_kasir", false);
    }

    @android.webkit.JavascriptInterface
    public final void setMultiKasir(boolean on) {
        MainActivity mainActivity = this.activity;
        // Turning on first asks for the notification permission and continues in a task once that
        // is answered. Turning off posts a server task to the UI thread. The preference itself is
        // not written in this method.
        if (on) {
            mainActivity.requestNotificationPermission(new DriveAccountTask(this, 0));
            return;
        }
        mainActivity.runOnUiThread(new ServerActionTask(this, 2));
    }

    @android.webkit.JavascriptInterface
    public final boolean tailscaleConnect(boolean on) {
        try {
            MainActivity ctx = this.activity;
            Intrinsics.checkNotNullParameter(ctx, "ctx");
            // Picks one of two intent actions and sends it as an explicit broadcast to a receiver
            // class in the com.tailscale.ipn package.
            String action = on ? "com.tailscale.ipn.CONNECT_VPN" : "com.tailscale.ipn.DISCONNECT_VPN";
            Intent intent = new Intent(action).setClassName("com.tailscale.ipn", "com.tailscale.ipn.IPNReceiver");
            ctx.sendBroadcast(intent);
            // A broadcast does not report back, so true only means sendBroadcast did not throw,
            // not that the VPN state changed.
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @android.webkit.JavascriptInterface
    public final void setOnlineAccess(boolean on) {
        MainActivity ctx = this.activity;
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        // apply updates the in-memory preferences at once, so the read below already sees the new
        // value even though the disk write is asynchronous.
        ctx.getSharedPreferences("kasir", 0).edit().putBoolean("online_access", on).apply();
        if (on) {
            Intrinsics.checkNotNullParameter(ctx, "ctx");
            // Turning online access on also switches multi kasir on when it is off. Turning it off
            // leaves multi kasir as it is.
            if (!ctx.getSharedPreferences("kasir", 0).getBoolean("multi_kasir", false)) {
                setMultiKasir(true);
            }
        }
    }

    @android.webkit.JavascriptInterface
    public final void tailscaleOpen() {
        this.activity.runOnUiThread(new ServerActionTask(this, 0));
    }

    @android.webkit.JavascriptInterface
    public final void updateStart(String cbId) {
        Intrinsics.checkNotNullParameter(cbId, "cbId");
        // Refuses while AppUpdater.status is backup, download or verify, and answers the callback
        // at once with an error. Any other status starts a new run in the background.
        if (CollectionsKt.listOf(new String[]{"backup", "download", "verify"}).contains(AppUpdater.status)) {
            MainActivity mainActivity = this.activity;
            JSONObject err = errorJson("Update sedang berjalan");
            Intrinsics.checkNotNullExpressionValue(err, "err(...)");
            mainActivity.sendCallback(cbId, err);
            return;
        }
        runInBackground(cbId, new AppUpdateTask(this, 0));
    }

    @android.webkit.JavascriptInterface
    public final void updateManual(String cbId) {
        Intrinsics.checkNotNullParameter(cbId, "cbId");
        // Unlike updateStart, there is no status guard before the task starts.
        runInBackground(cbId, new AppUpdateTask(this, 4));
    }

    @android.webkit.JavascriptInterface
    public final String updateStatus() throws JSONException {
        // Builds a snapshot of the static updater state. Absent error or status text is sent as
        // JSON null, so the page sees the key with a null value.
        JSONObject phase = new JSONObject().put("phase", AppUpdater.status).put("progress", AppUpdater.progress);
        Object error = AppUpdater.errorMessage;
        JSONObject withError = phase.put("error", error == null ? JSONObject.NULL : error);
        Object backup = AppUpdater.statusText;
        SharedPreferences prefs = this.activity.getSharedPreferences("kasir", 0);
        JSONObject withAuto = withError.put("backup", backup == null ? JSONObject.NULL : backup).put("auto", prefs.getBoolean("update_auto", true));
        String time = this.activity.getSharedPreferences("kasir", 0).getString("update_time", "23:00");
        // The schedule values fall back to the same defaults that setUpdateSettings uses: auto on,
        // "23:00", and Wi-Fi only off.
        JSONObject withSdk = withAuto.put("time", time != null ? time : "23:00").put("wifi_only", this.activity.getSharedPreferences("kasir", 0).getBoolean("update_wifi", false)).put("sdk", Build.VERSION.SDK_INT);
        MainActivity context = this.activity;
        boolean isSilent = false;
        // Before Android 12 (S), silent stays false without checking the install source.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // silent installs are only possible when this app installed itself
                isSilent = Intrinsics.areEqual(context.getPackageManager().getInstallSourceInfo(context.getPackageName()).getInstallingPackageName(), context.getPackageName());
            } catch (Exception e) {
                isSilent = false;
            }
        }
        // manual_ready is true only when a file is set and it also exists on disk.
        File updateFile = AppUpdater.updateFile;
        Object updatedFrom = this.activity.getSharedPreferences("kasir", 0).getString("update_from", null);
        // can_install comes from canRequestPackageInstalls, which reports whether the user has
        // allowed this app to install packages.
        return withSdk.put("silent", isSilent).put("can_install", this.activity.getPackageManager().canRequestPackageInstalls()).put("manual_ready", updateFile != null && updateFile.exists()).put("just_updated", this.activity.getSharedPreferences("kasir", 0).getBoolean("just_updated", false)).put("updated_from", updatedFrom == null ? JSONObject.NULL : updatedFrom).toString();
    }

    @android.webkit.JavascriptInterface
    public final void updateSeen() {
        // Clears the just-updated flag and resets AppUpdater to idle with no error. idle is
        // outside the busy set that updateStart refuses.
        this.activity.getSharedPreferences("kasir", 0).edit().putBoolean("just_updated", false).apply();
        AppUpdater.status = "idle";
        AppUpdater.errorMessage = null;
    }

    @android.webkit.JavascriptInterface
    public final void updatePermission() {
        this.activity.runOnUiThread(new ServerActionTask(this, 1));
    }

    @android.webkit.JavascriptInterface
    public final void driveStatus(String cbId) throws JSONException {
        Intrinsics.checkNotNullParameter(cbId, "cbId");
        MainActivity mainActivity = this.activity;
        // Reads the backup schedule with defaults true, "21:00" and false, the same defaults
        // setDriveSchedule falls back to.
        boolean auto = mainActivity.getSharedPreferences("kasir", 0).getBoolean("drive_auto", true);
        String time = mainActivity.getSharedPreferences("kasir", 0).getString("drive_time", "21:00");
        if (time == null) {
            time = "21:00";
        }
        boolean wifiOnly = mainActivity.getSharedPreferences("kasir", 0).getBoolean("drive_wifi", false);
        BackupStatusWriter writer = new BackupStatusWriter(this, auto, time, wifiOnly);
        JSONObject ok = new JSONObject().put("ok", true);
        // The writer gets the ok object before it is sent, so whatever it adds goes out in the
        // same callback. The callback is sent synchronously on this calling thread.
        writer.invoke(ok);
        Intrinsics.checkNotNullExpressionValue(ok, "ok(...)");
        mainActivity.sendCallback(cbId, ok);
    }

    @android.webkit.JavascriptInterface
    public final void setUpdateSettings(String json) throws JSONException {
        Intrinsics.checkNotNullParameter(json, "json");
        JSONObject settings = new JSONObject(json);
        MainActivity ctx = this.activity;
        String time = ctx.getSharedPreferences("kasir", 0).getString("update_time", "23:00");
        if (time == null) {
            time = "23:00";
        }
        // A missing "time" keeps the stored value. A present one must pass the pattern below.
        String requestedTime = settings.optString("time", time);
        // Accepts only HH:MM on the 24-hour clock: "07:30" and "23:59" pass, while "7:30" or
        // "24:00" fall back to the stored time.
        if (!Pattern.compile("^([01]\\d|2[0-3]):[0-5]\\d$").matcher(requestedTime).matches()) {
            requestedTime = null;
        }
        String nonNullTime = requestedTime;
        if (nonNullTime == null) {
            String storedTime = ctx.getSharedPreferences("kasir", 0).getString("update_time", "23:00");
            nonNullTime = storedTime != null ? storedTime : "23:00";
        }
        // Each missing field in json keeps its stored value, because optBoolean falls back to what
        // is read from preferences.
        ctx.getSharedPreferences("kasir", 0).edit().putBoolean("update_auto", settings.optBoolean("auto", ctx.getSharedPreferences("kasir", 0).getBoolean("update_auto", true))).putString("update_time", nonNullTime).putBoolean("update_wifi", settings.optBoolean("wifi_only", ctx.getSharedPreferences("kasir", 0).getBoolean("update_wifi", false))).apply();
        // Runs after apply, and the in-memory preferences already hold the new values, so the
        // alarm is scheduled from the new settings.
        AppUpdater.scheduleUpdateAlarm(ctx);
    }

    @android.webkit.JavascriptInterface
    public final void setDriveSchedule(String json) throws JSONException {
        Intrinsics.checkNotNullParameter(json, "json");
        JSONObject settings = new JSONObject(json);
        MainActivity ctx = this.activity;
        String time = ctx.getSharedPreferences("kasir", 0).getString("drive_time", "21:00");
        if (time == null) {
            time = "21:00";
        }
        // Unlike setUpdateSettings, the time string is stored with no format check, so any value
        // the page sends becomes drive_time.
        ctx.getSharedPreferences("kasir", 0).edit().putBoolean("drive_auto", settings.optBoolean("auto", ctx.getSharedPreferences("kasir", 0).getBoolean("drive_auto", true))).putString("drive_time", settings.optString("time", time)).putBoolean("drive_wifi", settings.optBoolean("wifi_only", ctx.getSharedPreferences("kasir", 0).getBoolean("drive_wifi", false))).apply();
        DriveAlarms.schedule(ctx);
    }

    @android.webkit.JavascriptInterface
    public final String tailscaleStatus() throws JSONException {
        JSONObject status = new JSONObject();
        MainActivity ctx = this.activity;
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        JSONObject withEnabled = status.put("enabled", ctx.getSharedPreferences("kasir", 0).getBoolean("online_access", false));
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        boolean installed = false;
        try {
            // Finding the package means it is installed. getPackageInfo throws
            // NameNotFoundException otherwise, which leaves installed false.
            ctx.getPackageManager().getPackageInfo("com.tailscale.ipn", 0);
            installed = true;
        } catch (Exception e) {
        }
        JSONObject withInstalled = withEnabled.put("installed", installed);
        Object ip = NetworkAddressUtils.findLocalIpv4Address();
        // With no local IPv4 address found, ip is sent as JSON null.
        JSONObject withIp = withInstalled.put("ip", ip == null ? JSONObject.NULL : ip);
        boolean vpn = false;
        try {
            ConnectivityManager connectivityManager = ctx.getSystemService(ConnectivityManager.class);
            Network[] allNetworks = connectivityManager.getAllNetworks();
            Intrinsics.checkNotNullExpressionValue(allNetworks, "getAllNetworks(...)");
            for (Network network : allNetworks) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                // vpn turns true as soon as any network reports the VPN transport, whichever app
                // provides that VPN. Any failure while listing networks leaves it false.
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    vpn = true;
                    break;
                }
            }
        } catch (Exception e) {
        }
        return withIp.put("vpn", vpn).toString();
    }

    @android.webkit.JavascriptInterface
    public final void driveConnect(String cbId) {
        Intrinsics.checkNotNullParameter(cbId, "cbId");
        DriveAccountTask action = new DriveAccountTask(this, 1);
        // Connect, backup, restore and list all launch the same way on the UI thread, each with
        // its own action object. cbId goes to the launcher rather than to the action.
        this.activity.runOnUiThread(new DeferredLauncher(this, cbId, action, 3));
    }

    @android.webkit.JavascriptInterface
    public final void driveDisconnect(String cbId) {
        Intrinsics.checkNotNullParameter(cbId, "cbId");
        MainActivity mainActivity = this.activity;
        // Writing null with putString removes the key. Only the locally stored account email is
        // forgotten, and the answer is sent at once on this calling thread.
        mainActivity.getSharedPreferences("kasir", 0).edit().putString("drive_email", null).apply();
        JSONObject ok = okJson(this);
        Intrinsics.checkNotNullExpressionValue(ok, "ok$default(...)");
        mainActivity.sendCallback(cbId, ok);
    }

    @android.webkit.JavascriptInterface
    public final void driveBackup(String cbId) {
        Intrinsics.checkNotNullParameter(cbId, "cbId");
        DriveAccountTask action = new DriveAccountTask(this, 2);
        this.activity.runOnUiThread(new DeferredLauncher(this, cbId, action, 3));
    }

    @android.webkit.JavascriptInterface
    public final void driveRestore(String fileId, String cbId) {
        Intrinsics.checkNotNullParameter(fileId, "fileId");
        Intrinsics.checkNotNullParameter(cbId, "cbId");
        // The action carries the chosen fileId, while the launcher carries cbId.
        KeyedAction action = new KeyedAction(0, this, fileId);
        this.activity.runOnUiThread(new DeferredLauncher(this, cbId, action, 3));
    }

    @android.webkit.JavascriptInterface
    public final void driveList(String cbId) {
        Intrinsics.checkNotNullParameter(cbId, "cbId");
        // This mapper is built with the bridge, unlike the one built with a number in
        // askNotifications.
        ResultMapper handler = new ResultMapper(this);
        this.activity.runOnUiThread(new DeferredLauncher(this, cbId, handler, 3));
    }

    // lets checked exceptions pass without being declared
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so no cast happens at run time and the original
        // exception, checked or not, propagates unchanged. The RuntimeException return type only
        // lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
