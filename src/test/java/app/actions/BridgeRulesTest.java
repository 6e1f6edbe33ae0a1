/*
 * Checks two rules of the bridge under Robolectric: JsBridge.errorJson always gives ok=false with
 * an error text, and MainActivity turns a "route" extra into a hash route on the local page only
 * for some routes. The start helper builds the activity with the extra, then sleeps and idles the
 * main looper until the WebView records a loaded URL, because the first load comes from a startup
 * thread. After each test the local server is stopped through AppTestBase.stopServer.
 */
package app.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import id.sr12.kasir.AppTestBase;
import id.sr12.kasir.MainActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The bridge's own rules: its error answer, and the routes an intent may open. */
@RunWith(RobolectricTestRunner.class)
public class BridgeRulesTest {

    @After
    public void stopServer() {
        AppTestBase.stopServer();
    }

    @Test
    public void errorJsonAlwaysHoldsAnError() throws Exception {
        // A null message falls back to the default text, and a given message is used as it stands.
        JSONObject none = JsBridge.errorJson(null);
        assertEquals(false, none.getBoolean("ok"));
        assertEquals("Terjadi kesalahan", none.getString("error"));
        assertEquals("Gagal", JsBridge.errorJson("Gagal").getString("error"));
    }

    /** Starts the activity with that route extra and waits for its startup thread's first page load. */
    private static MainActivity start(String route) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("route", route);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Polls up to 500 times at 20 ms, about ten seconds, idling the main looper each round so
        // any work the startup thread posted to the main thread gets to run.
        for (int i = 0; i < 500 && shadowOf(activity.getWebView()).getLastLoadedUrl() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull("the page was never loaded", shadowOf(activity.getWebView()).getLastLoadedUrl());
        return activity;
    }

    @Test
    public void onlyAllowedRoutesOpenFromAStartIntent() throws Exception {
        // "/update" is let through and becomes the fragment #/update after the local page's root.
        WebView web = start("/update").getWebView();
        assertEquals("http://127.0.0.1:8765/#/update", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void otherRoutesOpenThePlainPage() throws Exception {
        // "/pengaturan" is not let through, so the plain root URL is loaded instead.
        MainActivity activity = start("/pengaturan");
        WebView web = activity.getWebView();
        assertEquals("http://127.0.0.1:8765/", shadowOf(web).getLastLoadedUrl());

        // A javascript: route and an intent with no route at all both leave the last loaded URL at
        // the root.
        activity.onNewIntent(new Intent().putExtra("route", "javascript:alert(1)"));
        activity.onNewIntent(new Intent());
        assertEquals("http://127.0.0.1:8765/", shadowOf(web).getLastLoadedUrl());
        // A new intent can move a running activity, and the query string of an allowed path is
        // kept whole after the #.
        activity.onNewIntent(new Intent().putExtra("route", "/produk?f=perhatian"));
        assertEquals("http://127.0.0.1:8765/#/produk?f=perhatian", shadowOf(web).getLastLoadedUrl());
    }
}
