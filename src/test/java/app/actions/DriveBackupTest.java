/*
 * Runs the Google Drive backup flow end to end through the page bridge: each bridge call gets a
 * callback id, and answer(id) reads the JSON the activity sent back for it. Before the activity
 * starts, beforeActivity starts a local DriveServer on a free port, points DriveBackup.driveUrl at
 * it and sets an access token for AuthorizationClient. stopDrive undoes all three, so later tests
 * reach GOOGLE_API with no token. The tests cover connect, backup, list and restore, a cancelled
 * consent screen, disconnect, and a schedule that arms an alarm whose fired job uploads an
 * automatic backup.
 */
package app.actions;

import static id.sr12.kasir.AppTestBase.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.os.Looper;

import com.google.android.gms.auth.api.identity.AuthorizationClient;

import id.sr12.kasir.DriveAlarmReceiver;
import id.sr12.kasir.DriveJobService;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.drive.DriveServer;

/** Job 36: Google Drive backup through the page's bridge, with the sign-in stand-in and the Drive replacement. */
public class DriveBackupTest extends BridgeHostTest {
    /**
     * The local Drive server for this class; its fileNames() is how the tests see what was
     * uploaded.
     */
    private DriveServer drive;

    @Override
    protected void beforeActivity() throws Exception {
        // Port 0 lets the server pick a free port, which is read back with getListeningPort; the
        // e-mail is what connect and status must report.
        drive = new DriveServer(0, "pemilik@example.com");
        drive.start(5000, false);
        DriveBackup.driveUrl = "http://127.0.0.1:" + drive.getListeningPort();
        // With a token set, connect and backup go through without a consent screen;
        // cancelledSignInAndDisconnect clears it to force one.
        AuthorizationClient.setAccessToken("token-uji");
    }

    @After
    public void stopDrive() {
        drive.stop();
        // Puts the real API base back so this static field does not carry over into other tests.
        DriveBackup.driveUrl = DriveBackup.GOOGLE_API;
        AuthorizationClient.setAccessToken(null);
    }

    @Test
    public void connectBackupListAndRestore() throws Exception {
        // Connect must answer ok with the account e-mail, and a later status call must report the
        // same e-mail.
        bridge.driveConnect("c1");
        JSONObject connected = answer("c1");
        assertTrue(connected.toString(), connected.getBoolean("ok"));
        assertEquals("pemilik@example.com", connected.getString("email"));
        bridge.driveStatus("c2");
        assertEquals("pemilik@example.com", answer("c2").getString("email"));

        // A store set up as the page does it (a backup must hold its owner), with one product.
        assertEquals(200, call("POST", "/api/setup/store", "{\"name\":\"Toko Uji\"}", null).status);
        assertEquals(200, call("POST", "/api/setup/owner", "{\"name\":\"Budi\",\"username\":\"owner\",\"password\":\"rahasia\"}", null).status);
        assertEquals(200, call("POST", "/api/setup/finish", "{\"mode\":\"empty\"}", null).status);
        // The product goes straight into the database, so the backup carries exactly one product
        // row.
        store.database.insert("INSERT INTO products(code, name, price, stock, created_at) VALUES(?,?,?,?,?)", "K001", "Kopi", 5000L, 10L, 0L);
        // The backup answer holds name, id and size; the upload must be the only file on the
        // server, stored under that same name.
        bridge.driveBackup("c3");
        JSONObject backup = answer("c3");
        assertTrue(backup.toString(), backup.getBoolean("ok"));
        assertEquals(1, drive.fileNames().size());
        assertEquals(backup.getString("name"), drive.fileNames().get(0));
        bridge.driveStatus("c4");
        // A successful upload records last_backup, so status now shows a positive time.
        assertTrue(answer("c4").getLong("last_backup") > 0L);

        // The listing's single entry must match the backup's id and size and carry a positive
        // time.
        bridge.driveList("c5");
        JSONArray files = answer("c5").getJSONArray("files");
        assertEquals(1, files.length());
        assertEquals(backup.getString("id"), files.getJSONObject(0).getString("id"));
        assertEquals(backup.getLong("size"), files.getJSONObject(0).getLong("size"));
        assertTrue(files.getJSONObject(0).getLong("time") > 0L);

        // Changes made after the backup: K001's stock drops from 10 to 3 and a second product T002
        // is added, and the restore must undo both.
        store.database.executeSql("UPDATE products SET stock=3 WHERE code=?", "K001");
        store.database.insert("INSERT INTO products(code, name, price, stock, created_at) VALUES(?,?,?,?,?)", "T002", "Teh", 4000L, 7L, 0L);
        // Restoring by file id replaces the data rather than merging it: counts.products is 1,
        // K001's stock is back to 10, and T002 is gone.
        bridge.driveRestore(backup.getString("id"), "c6");
        JSONObject restored = answer("c6");
        assertTrue(restored.toString(), restored.getBoolean("ok"));
        assertEquals(1, restored.getJSONObject("counts").getInt("products"));
        assertEquals(10L, ((Number) store.database.query("SELECT stock FROM products WHERE code=?", "K001").get(0).get("stock")).longValue());
        assertTrue(store.database.query("SELECT id FROM products WHERE code=?", "T002").isEmpty());
    }

    @Test
    public void cancelledSignInAndDisconnect() throws Exception {
        // Connecting while a token is set and then clearing it means the next backup has to ask
        // for consent.
        bridge.driveConnect("c1");
        answer("c1");
        AuthorizationClient.setAccessToken(null);
        bridge.driveBackup("c2");
        // The consent request must have been launched by now, because the next line reads its
        // request code from the last intent sender request.
        pump();
        // The consent screen was launched; the user backs out of it.
        activity.onActivityResult(shadowOf(activity).getLastIntentSenderRequest().requestCode, Activity.RESULT_CANCELED, null);
        // A cancelled consent answers ok=false with its own message, and nothing is uploaded.
        JSONObject cancelled = answer("c2");
        assertFalse(cancelled.getBoolean("ok"));
        assertEquals("Masuk Google dibatalkan", cancelled.getString("error"));
        assertTrue(drive.fileNames().isEmpty());

        // Disconnecting forgets the account, so status then reports a null email.
        bridge.driveDisconnect("c3");
        assertTrue(answer("c3").getBoolean("ok"));
        bridge.driveStatus("c4");
        assertTrue(answer("c4").isNull("email"));
    }

    @Test
    public void scheduleArmsTheAlarmWhoseJobUploads() throws Exception {
        bridge.driveConnect("c1");
        answer("c1");
        // The schedule is passed as JSON text without a callback id, so the result is read
        // straight from the shadow AlarmManager.
        bridge.setDriveSchedule("{\"auto\":true,\"time\":\"02:30\",\"wifi_only\":true}");
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = null;
        // Keeps only an alarm whose PendingIntent targets DriveAlarmReceiver, and skips alarms
        // with no operation, so an alarm for another receiver is never taken.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            if (a.operation != null && DriveAlarmReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                alarm = a;
            }
        }
        assertNotNull("drive alarm armed", alarm);
        // Read back in local time, the trigger must be 02:30 as scheduled and must lie in the
        // future, so a 02:30 that has already passed today does not count.
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTriggerAtMs());
        assertEquals(2, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());

        // Firing the alarm and idling the main looper lets the receiver queue job 42; wifi_only
        // true shows up as NETWORK_TYPE_UNMETERED.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        JobInfo job = activity.getSystemService(JobScheduler.class).getPendingJob(42);
        assertNotNull("backup job queued", job);
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());

        // The job is run by hand with JobParameters built from its id and extras. onStartJob
        // returning true means the work goes on after the call returns, so the test polls for up
        // to 30 seconds until jobFinished is seen.
        DriveJobService service = Robolectric.setupService(DriveJobService.class);
        assertTrue(service.onStartJob(new JobParameters(null, null, 42, job.getExtras(), null, null, 0, false, false, false, null, null, null)));
        long end = System.currentTimeMillis() + 30000;
        while (!shadowOf(service).getIsJobFinished() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The job must finish without asking to be rescheduled and leave exactly one upload whose
        // name starts with kasir-sr12-backup-auto-.
        assertTrue(shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        assertEquals(1, drive.fileNames().size());
        assertTrue(drive.fileNames().get(0), drive.fileNames().get(0).startsWith("kasir-sr12-backup-auto-"));
    }
}
