package id.sr12.kasir;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.actions.DriveBackup;

import com.google.android.gms.auth.api.identity.AuthorizationClient;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fi.iki.elonen.NanoHTTPD;

import java.io.File;

import stubs.drive.DriveServer;
import stubs.server.MakerServer;

/**
 * The start command (see README): runs the app under Robolectric as Android would, through its own
 * path (KasirApplication, then MainActivity created, started and resumed), and keeps the main
 * looper running until standard input ends or the process is stopped. Not a test: its name keeps
 * it out of the test run. Before the app, it starts the maker's server stand-in on
 * 127.0.0.1:8790 (with the catalog file named by KASIR_CATALOG or -Dkasir.catalog, if any) and
 * points the app at it through the setting server_url; and the Google Drive replacement on
 * 127.0.0.1:8766, with the sign-in stand-in answering an access token for it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(StartApp.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        String catalog = System.getProperty("kasir.catalog", System.getenv("KASIR_CATALOG"));
        MakerServer maker = new MakerServer(8790, catalog == null || catalog.isEmpty() ? null : new File(catalog));
        maker.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        DriveServer drive = new DriveServer(8766, "pemilik@example.com");
        drive.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        DriveBackup.driveUrl = "http://127.0.0.1:8766";
        AuthorizationClient.setAccessToken("drive-token");
        try {
            RuntimeEnvironment.getApplication().getSharedPreferences("kasir", 0).edit().putString("server_url", maker.url()).commit();
            System.out.println("Maker's server stand-in on " + maker.url() + (catalog == null || catalog.isEmpty() ? " (no catalog)" : " (catalog " + catalog + ")"));
            runApp();
        } finally {
            drive.stop();
            maker.stop();
        }
    }

    private void runApp() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        System.out.println("Kasir12 is running on http://127.0.0.1:8765/ (end standard input or press Ctrl-C to stop)");
        Thread stdin = new Thread(() -> {
            try {
                while (System.in.read() != -1) {
                    // Only the end of input matters.
                }
            } catch (java.io.IOException ignored) {
                // Treated as the end of input.
            }
        });
        stdin.setDaemon(true);
        stdin.start();
        while (stdin.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
