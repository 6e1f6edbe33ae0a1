package id.sr12.kasir;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command (see README): runs the app under Robolectric as Android would, through its own
 * path (KasirApplication, then MainActivity created, started and resumed), and keeps the main
 * looper running until standard input ends or the process is stopped. Not a test: its name keeps
 * it out of the test run.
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
