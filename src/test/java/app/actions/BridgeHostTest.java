package app.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import app.routes.AppDatabase;

import id.sr12.kasir.KasirApplication;
import id.sr12.kasir.MainActivity;
import id.sr12.kasir.ServerService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The app as Android runs it: KasirApplication, then MainActivity set up (its StartupTask opens the
 * store and starts the server), with the page's side played by the test: bridge methods are called
 * from a thread of their own, as the WebView's JavaScript bridge thread calls them, and answers are
 * read from the script the activity hands to the WebView (window.KasirNativeCb(cbId, json)).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BridgeHostTest {
    protected Application context;
    protected AppDatabase store;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected ShadowWebView web;
    protected JsBridge bridge;

    @Before
    public void startActivity() throws Exception {
        context = RuntimeEnvironment.getApplication();
        KasirApplication.server = null;
        ServerService.running = false;
        ServerService.lastRemoteAccess = 0L;
        store = KasirApplication.serverFactory.getDatabase(context);
        // The licence sync goes nowhere during tests.
        store.storage.serverUrl = "http://127.0.0.1:9";
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = shadowOf(activity.getWebView());
        bridge = (JsBridge) web.getJavascriptInterface("KasirNative");
        assertNotNull("no KasirNative bridge on the WebView", bridge);
        for (int i = 0; i < 1000 && web.getLastLoadedUrl() == null; i++) {
            idle();
            Thread.sleep(20);
        }
        assertEquals("http://127.0.0.1:8765/", web.getLastLoadedUrl());
        // StartupTask then asks for the notification permission once; let that request land.
        for (int i = 0; i < 500 && !context.getSharedPreferences("kasir", 0).getBoolean("notif_asked", false); i++) {
            Thread.sleep(20);
        }
        Thread.sleep(100);
        idle();
        assertEquals("android.permission.POST_NOTIFICATIONS", answerPermissions(false)[0]);
    }

    /**
     * The host's answer to the permission prompt the app raised last: the system's permission
     * screen returns its result to the activity, which hands it to onRequestPermissionsResult.
     * Returns the permissions asked for.
     */
    protected String[] answerPermissions(boolean grant) {
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull("no permission prompt", prompt);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", prompt.intent.getAction());
        String[] names = prompt.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            results[i] = grant ? 0 : -1;
            if (grant) {
                shadowOf(context).grantPermissions(names[i]);
            }
        }
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
        return names;
    }

    @After
    public void stopApp() {
        if (store.server != null) {
            store.server.stop();
        }
        KasirApplication.server = null;
        ServerService.running = false;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls a bridge method as the page does: from the JavaScript bridge's own thread. */
    protected static void page(Runnable call) throws Exception {
        page(() -> {
            call.run();
            return null;
        });
    }

    protected static <T> T page(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        Thread t = new Thread(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                error.set(e);
            }
        });
        t.start();
        t.join(10000);
        if (error.get() != null) {
            throw error.get();
        }
        idle();
        return result.get();
    }

    /**
     * The answer the page gets for cbId: the payload of the last window.KasirNativeCb(cbId, json)
     * script, waiting (and running the main looper) until background work delivers it.
     */
    protected JSONObject answer(String cbId) throws Exception {
        String prefix = "window.KasirNativeCb && window.KasirNativeCb(" + JSONObject.quote(cbId) + ", ";
        for (int i = 0; i < 1000; i++) {
            idle();
            String js = web.getLastEvaluatedJavascript();
            if (js != null && js.startsWith(prefix) && js.endsWith(")")) {
                String quoted = js.substring(prefix.length(), js.length() - 1);
                return new JSONObject(new JSONArray("[" + quoted + "]").getString(0));
            }
            Thread.sleep(20);
        }
        fail("no answer for " + cbId + "; last script: " + web.getLastEvaluatedJavascript());
        return null;
    }

    protected JSONObject refusal(String cbId, String error) throws Exception {
        JSONObject a = answer(cbId);
        assertEquals(a.toString(), false, a.getBoolean("ok"));
        assertEquals(error, a.getString("error"));
        return a;
    }

    protected JSONObject ok(String cbId) throws Exception {
        JSONObject a = answer(cbId);
        assertTrue(a.toString(), a.getBoolean("ok"));
        return a;
    }

    /** An HTTP call to the app's server, as the page makes it. */
    protected static JSONObject http(int status, String method, String path, String body, String token) throws IOException, org.json.JSONException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765" + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int got = c.getResponseCode();
        InputStream in = got >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                stream.transferTo(bytes);
            }
        }
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        assertEquals(method + " " + path + ": " + text, status, got);
        return new JSONObject(text);
    }
}
