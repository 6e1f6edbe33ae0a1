/*
 * Tests the in-app update. A local HttpServer serves a random 300 000-byte file and refuses device
 * sync with 503, and the store's serverUrl points at that server. putUpdate writes an update_info
 * setting with the version, path, size and expected SHA-256, and updateStart downloads the file,
 * checks its hash and, if allowed, hands it to PackageInstaller. Progress pushed to
 * window.KasirUpdateProgress is read back from the scripts the bridge ran. AppUpdater keeps its
 * state in static fields, so beforeActivity resets them; the last test runs the scheduled path of
 * alarm, job 46, one sync and notification 9.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;

import app.actions.BridgeHostTest;

import com.sun.net.httpserver.HttpServer;

import id.sr12.kasir.UpdateAlarmReceiver;
import id.sr12.kasir.UpdateJobService;
import id.sr12.kasir.UpdateStatusReceiver;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

/** Job 35: app update through the page's bridge, the update alarm and its job. */
public class AppUpdateTest extends BridgeHostTest {
    /**
     * Random bytes, seeded with 7 in beforeActivity, so every run serves the same file and the
     * same hash.
     */
    private final byte[] apk = new byte[300_000];
    /**
     * Counts hits on the sync endpoint; the scheduled test reads it.
     */
    private final AtomicInteger syncs = new AtomicInteger();
    private HttpServer maker;

    @Override
    protected void beforeActivity() throws Exception {
        new Random(7).nextBytes(apk);
        // The maker's server on this machine: the update file, and a sync that is refused.
        maker = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves the whole file with its exact length as Content-Length.
        maker.createContext("/files/kasir12.apk", exchange -> {
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(apk);
            }
        });
        // Reads and discards the request body, then answers 503 with no body (-1), so every sync
        // is refused but still counted.
        maker.createContext("/api/device/register", exchange -> {
            syncs.incrementAndGet();
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        maker.start();
        // Bridge code reaches the local server through this base URL, and update_info's url is a
        // path on that server.
        store.storage.serverUrl = "http://127.0.0.1:" + maker.getAddress().getPort();
        // Clears AppUpdater's static state, which would otherwise carry a phase, a file or an
        // error over from an earlier test.
        AppUpdater.status = "idle";
        AppUpdater.progress = 0;
        AppUpdater.errorMessage = null;
        AppUpdater.statusText = null;
        AppUpdater.updateFile = null;
        AppUpdater.updateIntent = null;
    }

    @Before
    public void noInstallPermission() {
        // Each test starts without the right to request package installs; the install test grants
        // it partway through.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
    }

    @After
    public void stopMaker() {
        maker.stop(0);
    }

    @Test
    public void updateStartDownloadsChecksAndInstalls() throws Exception {
        // A hash that differs from the file's makes the check fail: the answer carries the
        // mismatch error, no file is kept, and the phase is error.
        putUpdate("0000000000000000000000000000000000000000000000000000000000000000");
        bridge.updateStart("u1");
        JSONObject refused = answer("u1");
        assertEquals("Berkas update rusak (SHA-256 tidak cocok)", refused.getString("error"));
        assertNull(AppUpdater.updateFile);
        assertEquals("error", new JSONObject(bridge.updateStatus()).getString("phase"));

        putUpdate(sha256(apk));
        // scripts is cleared so that progress() sees only the pushes from this attempt.
        scripts.clear();
        bridge.updateStart("u2");
        // With the right hash but no install right, the download still completes and the answer
        // carries code NEED_PERMISSION.
        JSONObject noPermission = answer("u2");
        assertEquals("NEED_PERMISSION", noPermission.getString("code"));
        // The pushes begin with a backup phase, download progress never goes down, and the last
        // push is verify at 100.
        List<JSONObject> pushed = progress();
        assertEquals("backup", pushed.get(0).getString("phase"));
        assertTrue(pushed.size() > 3);
        int last = -1;
        for (JSONObject p : pushed) {
            if ("download".equals(p.getString("phase"))) {
                assertTrue(p.getInt("progress") >= last);
                last = p.getInt("progress");
            }
        }
        assertTrue(last > 0);
        assertEquals("verify", pushed.get(pushed.size() - 1).getString("phase"));
        assertEquals(100, pushed.get(pushed.size() - 1).getInt("progress"));
        // The verified file stays in updateFile at full length, so status shows manual_ready while
        // can_install stays false.
        assertEquals(apk.length, AppUpdater.updateFile.length());
        JSONObject status = new JSONObject(bridge.updateStatus());
        assertEquals("idle", status.getString("phase"));
        assertTrue(status.getBoolean("manual_ready"));
        assertFalse(status.getBoolean("can_install"));

        // Once installs may be requested, the same start answers ok, opens an installer session
        // and saves update_from in the kasir preferences.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        bridge.updateStart("u3");
        assertTrue(answer("u3").getBoolean("ok"));
        // The newest session is taken as the one for this update.
        List<PackageInstaller.SessionInfo> sessions = activity.getPackageManager().getPackageInstaller().getAllSessions();
        int sessionId = sessions.get(sessions.size() - 1).getSessionId();
        assertNotNull(activity.getSharedPreferences("kasir", 0).getString("update_from", null));
        // The installer's answer reaches UpdateStatusReceiver through the session's pending intent.
        PendingIntent result = PendingIntent.getBroadcast(activity, sessionId, new Intent(activity, UpdateStatusReceiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_MUTABLE);
        assertNotNull(result);
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // STATUS_PENDING_USER_ACTION makes the receiver start the confirm activity passed in
        // EXTRA_INTENT.
        result.send(activity, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(confirm.getAction(), shadowOf(activity).getNextStartedActivity().getAction());
        // An aborted install sets an error message that begins with the cancelled-install text.
        result.send(activity, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppUpdater.errorMessage, AppUpdater.errorMessage.startsWith("Pemasangan dibatalkan"));
        // A success status brings the phase back to idle.
        result.send(activity, 0, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("idle", new JSONObject(bridge.updateStatus()).getString("phase"));
    }

    @Test
    public void withoutUpdateStatusSaysSo() throws Exception {
        // With no update_info stored, start fails with the no-update message, and status shows
        // that message under phase error with manual_ready false.
        bridge.updateStart("u1");
        assertEquals("Tidak ada update baru", answer("u1").getString("error"));
        JSONObject status = new JSONObject(bridge.updateStatus());
        assertEquals("error", status.getString("phase"));
        assertEquals("Tidak ada update baru", status.getString("error"));
        assertFalse(status.getBoolean("manual_ready"));
    }

    @Test
    public void settingsArmTheAlarmWhoseJobSyncsAndNotifies() throws Exception {
        bridge.setUpdateSettings("{\"auto\":true,\"time\":\"04:15\",\"wifi_only\":false}");
        // A second call with the invalid time 25:99 leaves 04:15 and auto true in place.
        bridge.setUpdateSettings("{\"time\":\"25:99\"}");
        JSONObject status = new JSONObject(bridge.updateStatus());
        assertEquals("04:15", status.getString("time"));
        assertTrue(status.getBoolean("auto"));
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        // Keeps only the alarm whose PendingIntent targets UpdateAlarmReceiver.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (a.operation != null && UpdateAlarmReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                alarm = a;
            }
        }
        assertNotNull("update alarm armed", alarm);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(4, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, at.get(Calendar.MINUTE));

        // Before the alarm fires, setup is marked done, an update is waiting, and update_auto is
        // switched off in the preferences.
        store.saveSetting("setup_done", "1");
        putUpdate(sha256(apk));
        activity.getSharedPreferences("kasir", 0).edit().putBoolean("update_auto", false).commit();
        syncs.set(0);
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver queues job 46, which is then run by hand; onStartJob returning true means
        // it finishes later, so the test polls for up to 30 seconds.
        JobInfo job = activity.getSystemService(JobScheduler.class).getPendingJob(46);
        assertNotNull("update job queued", job);
        UpdateJobService service = Robolectric.setupService(UpdateJobService.class);
        assertTrue(service.onStartJob(new JobParameters(null, null, 46, job.getExtras(), null, null, 0, false, false, false, null, null, null)));
        long end = System.currentTimeMillis() + 30000;
        while (!shadowOf(service).getIsJobFinished() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(service).getIsJobFinished());
        // The job syncs once (the server refuses it with 503), posts notification 9 on channel
        // update, and downloads no file.
        assertEquals(1, syncs.get());
        Notification n = shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(9);
        assertNotNull("notification 9", n);
        assertEquals("update", n.getChannelId());
        // The notification opens route /update, which MainActivity lets through from an intent.
        assertEquals("/update", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("route"));
        assertNull(AppUpdater.updateFile);
    }

    /**
     * Stores update_info as JSON text in the same shape the update code reads, with the served
     * path and size and the given hash.
     */
    private void putUpdate(String sha256) throws Exception {
        store.saveSetting("update_info", new JSONObject().put("version", "99.0.0").put("url", "/files/kasir12.apk")
                .put("size", apk.length).put("sha256", sha256).put("mode", "auto").toString());
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        // Lower-case hex of the digest, two digits per byte; b & 0xFF stops negative bytes from
        // sign-extending.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    // The statuses pushed to window.KasirUpdateProgress, in order.
    private List<JSONObject> progress() throws Exception {
        List<JSONObject> pushed = new ArrayList<>();
        // Each push has the form window.KasirUpdateProgress(arg). The argument runs from after the
        // last "KasirUpdateProgress(" to just before the final ")", and wrapping it in [ ] parses
        // it as a JSON string literal whose text is itself the status JSON.
        for (String script : scripts) {
            if (script.startsWith("window.KasirUpdateProgress")) {
                int at = script.lastIndexOf("KasirUpdateProgress(");
                pushed.add(new JSONObject(new JSONArray("[" + script.substring(at + "KasirUpdateProgress(".length(), script.length() - 1) + "]").getString(0)));
            }
        }
        return pushed;
    }
}
