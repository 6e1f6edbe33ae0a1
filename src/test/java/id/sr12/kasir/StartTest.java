package id.sr12.kasir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void stopServer() {
        // Runs after the test whether it passes or fails, so the server the activity started
        // doesn't outlive this test.
        AppTestBase.stopServer();
    }

    @Test
    public void mainActivityStartsTheServerAndLoadsThePage() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String page = null;
        // Gives up after 500 rounds of idling plus a 10 ms sleep, at least five seconds. The page
        // load may be posted to the main looper, so it only shows up after an idle.
        for (int i = 0; i < 500 && page == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            page = shadowOf(activity.getWebView()).getLastLoadedUrl();
            Thread.sleep(10);
        }
        assertEquals("http://127.0.0.1:8765/", page);
        // The request goes over a real socket from the test thread, not through Robolectric.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765/api/app").openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            JSONObject app = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            assertFalse(app.getBoolean("setup_done"));
            assertEquals("trial", app.getJSONObject("license").getString("status"));
        }
    }
}
