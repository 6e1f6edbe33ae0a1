/*
 * Robolectric tests that drive MainActivity's JsBridge the way the page does, on top of the app
 * that BridgeHostTest starts before each test. Each bridge call runs on a thread of its own
 * through page, and its answer is read back with ok or refusal from the scripts the activity
 * evaluated. Where the app starts an activity for a result, such as a document picker or a
 * permission prompt, the test hands the result back with receiveResult, so the flow goes from
 * bridge call to started intent to result to callback script. The ServerService tests read its
 * static running and lastRemoteAccess fields and advance the main looper's clock so that the
 * five-minute inactivity check fires.
 */
package app.actions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import id.sr12.kasir.MainActivity;
import id.sr12.kasir.ServerService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.Collections;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Jobs 3, 29, 30, 31 and 34: the page's bridge from the app's own MainActivity. */
public class BridgeJobsTest extends BridgeHostTest {

    /**
     * answerPermissions returns the names from the prompt, and the tests compare this name with
     * the first of them.
     */
    private static final String NOTIFY = "android.permission.POST_NOTIFICATIONS";

    /**
     * NO_WRAP leaves out line breaks, so the whole payload is one unbroken base64 string.
     */
    private static String b64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    // Job 29: saveFile and pickFile through the document pickers; cancel answers "Dibatalkan".
    @Test
    public void saveFileWritesTheChosenDocumentAndPickFileReadsOne() throws Exception {
        // The bytes are compared exactly at the end, so the charset is fixed here and not left to
        // the platform default.
        byte[] report = "no;total\nPJ-1;15000\n".getBytes(StandardCharsets.UTF_8);
        // A plain file Uri stands in for the document the user picks; it sits in the files dir so
        // Files can read back what the activity wrote.
        File chosen = new File(context.getFilesDir(), "laporan-dipilih.csv");
        // saveFile does not answer by itself: it starts the create-document picker, and the answer
        // for save1 exists only after the picker's result is delivered below.
        page(() -> bridge.saveFile(b64(report), "laporan.csv", "text/csv", "save1"));
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.intent.getAction());
        assertEquals("text/csv", asked.intent.getType());
        assertEquals("laporan.csv", asked.intent.getStringExtra(Intent.EXTRA_TITLE));
        // With a Uri in the result, the activity writes the decoded bytes there and answers save1
        // with the requested name, not the chosen file's name.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
        assertEquals("laporan.csv", ok("save1").getString("name"));
        assertArrayEquals(report, Files.readAllBytes(chosen.toPath()));

        page(() -> bridge.saveFile(b64(report), "lagi.csv", "text/csv", "save2"));
        asked = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled picker with no data intent gives the refusal "Dibatalkan" rather than no
        // answer at all.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        refusal("save2", "Dibatalkan");

        // These bytes include values above 0x7F and a zero, which a text conversion would change,
        // so the base64 round trip must stay byte for byte.
        byte[] photo = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xFF};
        File picked = new File(context.getFilesDir(), "bon.png");
        Files.write(picked.toPath(), photo);
        page(() -> bridge.pickFile("", "pick1"));
        asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, asked.intent.getAction());
        assertEquals("*/*", asked.intent.getType());
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        JSONObject got = ok("pick1");
        assertEquals("bon.png", got.getString("name"));
        // Flag 0 is Base64.DEFAULT, which also decodes the NO_WRAP form.
        assertArrayEquals(photo, Base64.decode(got.getString("base64"), 0));

        // A non-empty filter is passed through to the picker's intent unchanged.
        page(() -> bridge.pickFile("image/*", "pick2"));
        asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("image/*", asked.intent.getType());
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        refusal("pick2", "Dibatalkan");
    }

    /**
     * The WebView's own part of the file input (its provider parses the picker's answer), which
     * Robolectric's WebView lacks: the platform's rule, one data URI or none.
     */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class ShadowFileChooserParams {
        /**
         * Under this shadow, Robolectric runs this body in place of the framework's parseResult.
         */
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // A cancel, a missing intent and an intent without data all give null, which the
            // callback gets as nothing picked.
            if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
                return null;
            }
            return new Uri[]{data.getData()};
        }
    }

    // Job 29: the page's <input type=file> through FileChooserClient and FileChooserResultCallback.
    @Test
    @Config(shadows = ShadowFileChooserParams.class)
    public void fileInputGetsThePickedFileOrNothing() throws Exception {
        // The chrome client the activity installed on its WebView, the one the real WebView calls
        // for a file input.
        WebChromeClient chrome = web.getWebChromeClient();
        AtomicReference<Uri[]> chosen = new AtomicReference<>();
        // A one-element array lets the lambda record the call, which tells a callback given null
        // apart from one never called.
        boolean[] answered = {false};
        ValueCallback<Uri[]> callback = value -> {
            answered[0] = true;
            chosen.set(value);
        };
        // The activity launches the intent from createIntent; the ACTION_GET_CONTENT assertion
        // below shows that this intent is the one started.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*");
            }
        };
        // Returning true tells the WebView that the app took the chooser and will answer the
        // callback itself.
        assertTrue(chrome.onShowFileChooser(activity.getWebView(), callback, params));
        idle();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
        assertTrue(answered[0]);
        assertNull(chosen.get());
        // The activity holds the callback only until the result has been handed over.
        assertNull(activity.fileChooserCallback);

        // The flag is reset so this second round proves a fresh call to the callback.
        answered[0] = false;
        assertTrue(chrome.onShowFileChooser(activity.getWebView(), callback, params));
        idle();
        asked = shadowOf(activity).getNextStartedActivityForResult();
        // This Uri need not exist; the activity only passes it through to the callback.
        Uri photo = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(photo));
        assertTrue(answered[0]);
        assertNotNull(chosen.get());
        assertEquals(photo, chosen.get()[0]);
    }

    // Job 30: shareFile and shareImage through ShareProvider's content URI.
    @Test
    public void sharedFilesAreReadableThroughShareProvider() throws Exception {
        byte[] pdf = "%PDF-1.4 laporan".getBytes(StandardCharsets.US_ASCII);
        page(() -> bridge.shareFile(b64(pdf), "laporan mei.pdf", "application/pdf", "share1"));
        ok("share1");
        // shareFile wraps its send intent in a chooser, and the actual ACTION_SEND rides in
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/pdf", send.getType());
        // Without the read grant, the receiving app could not open the content Uri.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        // The space in "laporan mei.pdf" became an underscore in the provider's path, under the
        // share authority.
        assertEquals("content://id.sr12.kasir.share/laporan_mei.pdf", uri.toString());
        // Reading through the content resolver proves that the provider serves exactly the bytes
        // that were shared.
        assertArrayEquals(pdf, read(uri));

        // shareImage goes straight to WhatsApp when exactly one WhatsApp is installed.
        PackageInfo wa = new PackageInfo();
        // A single installed package named com.whatsapp is enough to switch shareImage to the
        // direct path.
        wa.packageName = "com.whatsapp";
        wa.applicationInfo = new ApplicationInfo();
        wa.applicationInfo.packageName = "com.whatsapp";
        shadowOf(context.getPackageManager()).installPackage(wa);
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 9};
        // shareImage takes a data URL, not bare base64; the image/png from its prefix ends up as
        // the intent's type.
        page(() -> bridge.shareImage("data:image/png;base64," + b64(png), "struk.png", "Terima kasih", "share2"));
        ok("share2");
        // No chooser here: the started intent is the send itself, aimed at the WhatsApp package.
        Intent direct = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, direct.getAction());
        assertEquals("com.whatsapp", direct.getPackage());
        assertEquals("image/png", direct.getType());
        assertEquals("Terima kasih", direct.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(png, read(direct.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)));
    }

    /**
     * try-with-resources closes the provider's stream even when the read fails.
     */
    private byte[] read(Uri uri) throws Exception {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    // Job 31: openUrl, info, askNotifications, back through window.KasirBack, onNewIntent, links.
    @Test
    public void smallCallsBackButtonRoutesAndLinks() throws Exception {
        // openUrl starts an ACTION_VIEW for the link directly, with no chooser and no result.
        page(() -> bridge.openUrl("https://wa.me/6281234"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://wa.me/6281234", view.getDataString());

        // info returns a JSON string, which page hands back from its Callable.
        JSONObject info = new JSONObject(page(() -> bridge.info()));
        assertFalse(info.getString("version").isEmpty());
        assertEquals(Build.VERSION.SDK_INT, info.getInt("sdk"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, info.getString("model"));

        // askNotifications raises the system prompt, and answerPermissions(true) grants it and
        // returns the names asked for.
        page(() -> bridge.askNotifications());
        assertEquals(NOTIFY, answerPermissions(true)[0]);

        // Back: the page says "y" (handled), so the WebView and the task stay where they are.
        activity.onBackPressed();
        // Back is decided by the page: the activity evaluates this script, and its result picks
        // what happens.
        assertEquals("(window.KasirBack && window.KasirBack()) ? 'y' : 'n'", web.getLastEvaluatedJavascript());
        // evaluateJavascript hands results back JSON-encoded, so the page's 'y' arrives wrapped in
        // quotes.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"y\"");
        assertEquals(0, web.getGoBackInvocations());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
        // "n" with history goes back in the WebView; without history the task goes to the back.
        web.setCanGoBack(true);
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"n\"");
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"n\"");
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // A route extra of /update reloads the page at that hash route.
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("route", "/update"));
        assertEquals("http://127.0.0.1:8765/#/update", web.getLastLoadedUrl());
        controller.newIntent(new Intent(activity, MainActivity.class).putExtra("route", "/pengaturan"));
        // The URL still ends in #/update, so the /pengaturan route did not cause a reload.
        assertEquals("http://127.0.0.1:8765/#/update", web.getLastLoadedUrl());

        // Empties the queue of started activities so the next assertions see only what the link
        // checks start.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // Drops what was started before (the permission screen).
        }
        // A URL on the local server stays in the WebView: false, and no activity is started.
        assertFalse(web.getWebViewClient().shouldOverrideUrlLoading(activity.getWebView(), request("http://127.0.0.1:8765/web/app.js")));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Any other host is handed to the system with a view intent, and the WebView does not load
        // it.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(activity.getWebView(), request("https://example.com/bantuan")));
        assertEquals("https://example.com/bantuan", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * A main-frame GET with a user gesture and no headers; only the URL differs between calls.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }

    // Jobs 3 and 34: setMultiKasir writes the pref and starts ServerService; turning it off stops it.
    @Test
    public void setMultiKasirStartsAndStopsServerService() throws Exception {
        // Multi-kasir starts off, since the test's app has only just been set up.
        assertFalse(page(() -> bridge.multiKasir()));
        // The pref write and the service start come after the prompt, so both are checked only
        // once answerPermissions has answered it.
        page(() -> bridge.setMultiKasir(true));
        // The notification permission is asked first; the prompt's answer lets it go on.
        assertEquals(NOTIFY, answerPermissions(true)[0]);
        assertTrue(context.getSharedPreferences("kasir", 0).getBoolean("multi_kasir", false));
        assertTrue(page(() -> bridge.multiKasir()));
        // Robolectric records the start without creating the service; startServerService below
        // runs it.
        Intent started = shadowOf(context).getNextStartedService();
        assertNotNull(started);
        assertEquals(ServerService.class.getName(), started.getComponent().getClassName());

        ServiceController<ServerService> service = startServerService(started);
        assertTrue(ServerService.running);
        // Id 1 and channel "kasir" are the ones onStartCommand builds its notification with.
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals("kasir", shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        // With multi-kasir on, the five-minute check keeps it up even when nobody came for hours.
        ServerService.lastRemoteAccess = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(3);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // With multi-kasir on, boot and an app update start it again.
        shadowOf(context).clearStartedServices();
        // setPackage keeps the broadcast within the app, where its receiver starts ServerService
        // again when multi-kasir is on.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.getPackageName()));
        idle();
        assertEquals(ServerService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
        context.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(context.getPackageName()));
        idle();
        assertEquals(ServerService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());

        // Turning multi-kasir off writes the pref and asks Android to stop the service.
        page(() -> bridge.setMultiKasir(false));
        // The default of true means a false here proves the pref was written.
        assertFalse(context.getSharedPreferences("kasir", 0).getBoolean("multi_kasir", true));
        Intent stopped = shadowOf(context).getNextStoppedService();
        assertNotNull(stopped);
        assertEquals(ServerService.class.getName(), stopped.getComponent().getClassName());
        // destroy runs onDestroy, which clears running and removes the pending inactivity check.
        service.destroy();
        assertFalse(ServerService.running);
    }

    // Job 3: a request from another device starts and keeps ServerService; an hour without any
    // (multi-kasir off) and the five-minute check stops it.
    @Test
    public void serverServiceLivesWhileOtherDevicesComeAndStopsAfterAnHour() throws Exception {
        // Last access is set two hours back, so a value at or after before can only come from this
        // request.
        ServerService.lastRemoteAccess = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(2);
        long before = System.currentTimeMillis();
        // A status above zero only shows that the server gave a response at all.
        assertTrue(getFromAnotherDevice("/api") > 0);
        assertTrue(ServerService.lastRemoteAccess >= before);
        Intent started = shadowOf(context).getNextStartedService();
        // A request from a non-loopback address starts ServerService from within the server.
        assertNotNull("a request from another address did not start ServerService", started);
        assertEquals(ServerService.class.getName(), started.getComponent().getClassName());

        ServiceController<ServerService> service = startServerService(started);
        assertTrue(ServerService.running);
        // The check due at five minutes sees a visit from moments ago and keeps the service.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());

        // The last other device came over an hour ago.
        ServerService.lastRemoteAccess -= TimeUnit.MINUTES.toMillis(61);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
        assertFalse(ServerService.running);
    }

    /**
     * Starts ServerService as Android does and waits for the thread its start command runs (the
     * server's start), so that it can't start a second server after the test has stopped the app.
     */
    private static ServiceController<ServerService> startServerService(Intent intent) throws InterruptedException {
        // Threads alive before the start, so the ones onStartCommand launches can be told apart.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // startCommand passes flags 0 and start id 1, as Android would for the first start.
        ServiceController<ServerService> service = Robolectric.buildService(ServerService.class, intent).create().startCommand(0, 1);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread)) {
                // Each new thread, including the one that opens the database and starts the
                // server, gets up to ten seconds to finish.
                thread.join(10000);
            }
        }
        return service;
    }

    /**
     * A GET handed to the app's server as NanoHTTPD hands it a request that came from another
     * device on the network (NanoHTTPD itself reports every loopback peer as 127.0.0.1).
     */
    private int getFromAnotherDevice(String path) throws Exception {
        // A hand-made session; the path, method, Host header and remote address are what the
        // server reads from it here.
        NanoHTTPD.IHTTPSession session = new NanoHTTPD.IHTTPSession() {
            public void execute() {
            }

            public NanoHTTPD.CookieHandler getCookies() {
                return null;
            }

            public Map<String, String> getHeaders() {
                // The Host header names the local server's own address and port.
                return new HashMap<>(Map.of("host", "127.0.0.1:8765"));
            }

            public InputStream getInputStream() {
                return new ByteArrayInputStream(new byte[0]);
            }

            public NanoHTTPD.Method getMethod() {
                return NanoHTTPD.Method.GET;
            }

            @Deprecated
            public Map<String, String> getParms() {
                return new HashMap<>();
            }

            public Map<String, List<String>> getParameters() {
                return new HashMap<>();
            }

            public String getQueryParameterString() {
                return null;
            }

            public String getUri() {
                return path;
            }

            public void parseBody(Map<String, String> files) {
            }

            public String getRemoteIpAddress() {
                // A LAN address instead of loopback, so the server counts the request as one from
                // another device.
                return "192.168.1.20";
            }

            public String getRemoteHostName() {
                return "kasir-2";
            }
        };
        // Calling serve directly skips the socket, and with it NanoHTTPD's reporting of every
        // loopback peer as 127.0.0.1.
        return store.server.serve(session).getStatus().getRequestStatus();
    }

    // Job 34: Tailscale missing, then installed; connect broadcast, open, online access.
    @Test
    public void tailscaleStatusOpenConnectAndOnlineAccess() throws Exception {
        // Before Tailscale is installed, every flag is false, yet the ip key is present anyway.
        JSONObject status = new JSONObject(page(() -> bridge.tailscaleStatus()));
        assertFalse(status.getBoolean("installed"));
        assertFalse(status.getBoolean("enabled"));
        assertFalse(status.getBoolean("vpn"));
        assertTrue(status.has("ip"));

        // With Tailscale missing, open sends the user to its store listing.
        page(() -> bridge.tailscaleOpen());
        assertEquals("market://details?id=com.tailscale.ipn", shadowOf(activity).getNextStartedActivity().getDataString());

        // Connect returns true even with Tailscale missing; the broadcast is addressed to
        // Tailscale's receiver by explicit component.
        assertTrue(page(() -> bridge.tailscaleConnect(true)));
        // The last entry is the broadcast that tailscaleConnect just sent.
        Intent sent = shadowOf(context).getBroadcastIntents().get(shadowOf(context).getBroadcastIntents().size() - 1);
        assertEquals("com.tailscale.ipn.CONNECT_VPN", sent.getAction());
        assertEquals("com.tailscale.ipn.IPNReceiver", sent.getComponent().getClassName());

        PackageInfo ts = new PackageInfo();
        ts.packageName = "com.tailscale.ipn";
        ts.applicationInfo = new ApplicationInfo();
        ts.applicationInfo.packageName = "com.tailscale.ipn";
        // Installing a package under Tailscale's name is enough for the status to report it
        // installed.
        shadowOf(context.getPackageManager()).installPackage(ts);
        assertTrue(new JSONObject(page(() -> bridge.tailscaleStatus())).getBoolean("installed"));

        // Online access on also turns multi-kasir on.
        shadowOf(context).grantPermissions(NOTIFY);
        page(() -> bridge.setOnlineAccess(true));
        // Runs the work that setOnlineAccess posted to the main looper before the status is read.
        idle();
        assertTrue(new JSONObject(page(() -> bridge.tailscaleStatus())).getBoolean("enabled"));
        assertTrue(page(() -> bridge.multiKasir()));
        assertEquals(ServerService.class.getName(), shadowOf(context).getNextStartedService().getComponent().getClassName());
    }
}
