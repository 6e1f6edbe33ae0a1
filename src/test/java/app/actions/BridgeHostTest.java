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

import id.sr12.kasir.AppTestBase;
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
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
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
    /** Every script the page got, in order, as far as pump() has seen them. */
    protected final List<String> scripts = new ArrayList<>();
    private String lastScript;

    @Before
    public void startActivity() throws Exception {
        context = RuntimeEnvironment.getApplication();
        KasirApplication.database = null;
        ServerService.running = false;
        ServerService.lastRemoteAccess = 0L;
        store = KasirApplication.databaseFactory.getDatabase(context);
        // The licence sync goes nowhere during tests.
        store.storage.serverUrl = "http://127.0.0.1:9";
        beforeActivity();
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

    /** What a test sets up before the activity starts: the servers and stand-ins it talks to. */
    protected void beforeActivity() throws Exception {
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
        AppTestBase.stopServer();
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

    // Runs what waits on the main looper, one task at a time, keeping every script the page got.
    protected void pump() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        keep(web.getLastEvaluatedJavascript());
        while (!looper.isIdle()) {
            looper.runOneTask();
            keep(web.getLastEvaluatedJavascript());
        }
    }

    private void keep(String script) {
        if (script != null && script != lastScript) {
            scripts.add(script);
            lastScript = script;
        }
    }

    /**
     * The answer the page gets for cbId: the payload of window.KasirNativeCb(cbId, json) among the
     * scripts the page got, waiting (and running the main looper) until background work delivers it.
     */
    protected JSONObject answer(String cbId) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            pump();
            for (String script : scripts) {
                int at = script.indexOf("window.KasirNativeCb(");
                if (at >= 0) {
                    JSONArray args = new JSONArray("[" + script.substring(at + "window.KasirNativeCb(".length(), script.length() - 1) + "]");
                    if (cbId.equals(args.getString(0))) {
                        return new JSONObject(args.getString(1));
                    }
                }
            }
            Thread.sleep(20);
        }
        fail("no answer to " + cbId + "; scripts: " + scripts);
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

    /** An HTTP call to the app's server, as the page makes it, answering status with a JSON body. */
    protected static JSONObject http(int status, String method, String path, String body, String token) throws Exception {
        AppTestBase.Answer got = AppTestBase.call(method, path, body, token);
        assertEquals(method + " " + path + ": " + got.text(), status, got.status);
        return got.json();
    }
}
