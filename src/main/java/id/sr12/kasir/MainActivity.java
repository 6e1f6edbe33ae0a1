package id.sr12.kasir;

import app.actions.ActionRunnable;
import app.actions.BackCompat;
import app.actions.BackPressHandler;
import app.actions.DeferredLauncher;
import app.actions.FileChooserClient;
import app.actions.JsBridge;
import app.actions.JsResultHandler;
import app.actions.KasirWebViewClient;
import app.actions.StartupTask;
import app.actions.ValueProducer;

import app.routes.AppDatabase;

import kotlin.UninitializedPropertyAccessException;

import kotlin.collections.SetsKt;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.core.AppUpdater;

import fi.iki.elonen.NanoHTTPD;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class MainActivity extends Activity {
    public ValueCallback fileChooserCallback;
    public WebView webView;
    /**
     * Only these routes from an intent's "route" extra are loaded by onNewIntent; any other value
     * is ignored.
     */
    public static final Set allowedRoutes = SetsKt.setOf(new String[]{"/produk?f=perhatian", "/update"});
    /**
     * Both maps are keyed by Integer request code. onActivityResult and onRequestPermissionsResult
     * remove the entry, so each callback fires at most once.
     */
    public final HashMap activityResultCallbacks = new HashMap();
    public final HashMap permissionCallbacks = new HashMap();
    /**
     * Starts at 100; pending requests need distinct codes so the maps can tell their results
     * apart.
     */
    public int nextRequestCode = 100;

    /**
     * Always posts to the UI thread, so callers on background threads (such as the JS bridge) can
     * use it.
     */
    public final void evaluateScript(String js) {
        Intrinsics.checkNotNullParameter(js, "js");
        runOnUiThread(new ActionRunnable(1, this, js));
    }

    public final void sendCallback(String cbId, JSONObject payload) {
        Intrinsics.checkNotNullParameter(cbId, "cbId");
        // Both the id and the serialized payload become JS string literals, so the page receives
        // the payload as a JSON string to parse. For example, id "c1" with {"ok":true} becomes
        // window.KasirNativeCb("c1", "{\"ok\":true}"). The KasirNativeCb guard makes this a no-op
        // when the page defines no handler. The payload must be non-null because toString is
        // called on it.
        String script = "window.KasirNativeCb && window.KasirNativeCb(" + JSONObject.quote(cbId) + ", " + JSONObject.quote(payload.toString()) + ")";
        evaluateScript(script);
    }

    /**
     * Throws if called before onCreate has built the WebView.
     */
    public final WebView getWebView() {
        WebView web = this.webView;
        if (web == null) {
            throw new UninitializedPropertyAccessException("lateinit property web has not been initialized");
        }
        return web;
    }

    public final void openExternalUrl(String url) {
        Intrinsics.checkNotNullParameter(url, "url");
        try {
            // If no app can open the link, the page shows a toast instead.
            Intent view = new Intent("android.intent.action.VIEW", Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(view);
        } catch (Exception e) {
            evaluateScript("window.KasirToast && KasirToast('Tidak ada aplikasi untuk membuka tautan')");
        }
    }

    /**
     * Below API 33 notifications need no runtime grant, so the callback gets true at once. From 33
     * on, the permission request is launched on the UI thread and its result goes to cb.
     */
    public final void requestNotificationPermission(Function1 cb) {
        if (Build.VERSION.SDK_INT >= 33) {
            ValueProducer valueProducer = new ValueProducer(0, cb);
            runOnUiThread(new DeferredLauncher(this, "android.permission.POST_NOTIFICATIONS", valueProducer, 0));
            return;
        }
        cb.invoke(true);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Function2 cb = (Function2) this.activityResultCallbacks.remove(Integer.valueOf(requestCode));
        if (cb != null) {
            cb.invoke(resultCode, intent);
        }
    }

    @Override
    public final void onBackPressed() {
        // The page gets first say on back; its answer reaches JsResultHandler JSON-quoted, as
        // "y" or "n".
        getWebView().evaluateJavascript("(window.KasirBack && window.KasirBack()) ? 'y' : 'n'", new JsResultHandler(this));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= 33) {
            // From API 33 back gestures also reach BackPressHandler through the OnBackInvoked
            // dispatcher.
            BackCompat.registerBackCallback(getOnBackInvokedDispatcher(), new BackPressHandler(this));
        }
        this.webView = new WebView(this);
        getWebView().setBackgroundColor(Color.parseColor("#800000"));
        WebSettings settings = getWebView().getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setTextZoom(100);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setMediaPlaybackRequiresUserGesture(true);
        getWebView().addJavascriptInterface(new JsBridge(this), "KasirNative");
        getWebView().setWebViewClient(new KasirWebViewClient(this));
        getWebView().setWebChromeClient(new FileChooserClient(this));
        setContentView(getWebView());
        // Built as versionName-versionCode, e.g. name "1.2" with code 15 gives "1.2-15". If the
        // package lookup throws, it stays empty and the cache check below is skipped.
        String versionKey = "";
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= 28) {
                long versionCode = packageInfo.getLongVersionCode();
                versionKey = String.valueOf(versionCode);
            } else {
                int versionCode = packageInfo.versionCode;
                versionKey = String.valueOf(versionCode);
            }
            versionKey = packageInfo.versionName + "-" + versionKey;
        } catch (Exception e) {
        }
        // Drop the WebView cache once after every app version change
        if (versionKey.length() > 0) {
            String prev = getSharedPreferences("kasir", 0).getString("web_cache_ver", null);
            if (!Intrinsics.areEqual(prev, versionKey)) {
                getWebView().clearCache(true);
                getSharedPreferences("kasir", 0).edit().putString("web_cache_ver", versionKey).apply();
            }
        }
        if (savedInstanceState != null) {
            // Restores the WebView history saved by onSaveInstanceState after a recreation.
            getWebView().restoreState(savedInstanceState);
        }
        new Thread(new StartupTask(this, savedInstanceState)).start();
    }

    @Override
    public final void onDestroy() {
        // The embedded server is stopped only when all three hold: multi-kasir mode is off,
        // ServerService is not running, and the activity is really finishing rather than being
        // recreated. In multi-kasir mode, or with the service up, the server outlives the
        // activity.
        if (!getSharedPreferences("kasir", 0).getBoolean("multi_kasir", false) && !ServerService.running && isFinishing()) {
            AppDatabase database = KasirApplication.databaseFactory.getDatabase(getApplication());
            // Locks the database object so the stop and the clearing of its server field happen as
            // one step for any code locking on the same object.
            synchronized (database) {
                NanoHTTPD httpServer = database.server;
                if (httpServer != null) {
                    httpServer.stop();
                }
                database.server = null;
            }
        }
        // The WebView is destroyed on every exit, even when the server is kept.
        getWebView().destroy();
        super.onDestroy();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        String route = intent.getStringExtra("route");
        String hash = "";
        if (route != null && MainActivity.allowedRoutes.contains(route)) {
            hash = "#" + route;
        }
        if (hash.length() > 0) {
            getWebView().loadUrl("http://127.0.0.1:8765/" + hash);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        if (AppUpdater.activityRef != null) {
            // Clearing the reference means UpdateStatusReceiver stores a confirm intent for
            // onResume instead of launching it over a paused activity.
            AppUpdater.activityRef = null;
        }
        // Starts ServerService only if it is not already running and remote access happened within
        // the last hour. With the last access 30 minutes ago it starts; with the last access 2
        // hours ago it does not.
        if (!ServerService.running && System.currentTimeMillis() - ServerService.lastRemoteAccess < TimeUnit.HOURS.toMillis(1)) {
            try {
                Intent service = new Intent(this, ServerService.class);
                startForegroundService(service);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        Function1 cb = (Function1) this.permissionCallbacks.remove(Integer.valueOf(requestCode));
        if (cb != null) {
            boolean granted = false;
            // An empty grantResults, as when the request is interrupted, counts as denied.
            if (!(grantResults.length == 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                granted = true;
            }
            cb.invoke(granted);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Lets UpdateStatusReceiver reach this activity while it is in the foreground.
        AppUpdater.activityRef = new WeakReference(this);
        Intent stored = AppUpdater.updateIntent;
        // The stored install intent is cleared before it is launched, so it is started at most
        // once even if startActivity throws.
        AppUpdater.updateIntent = null;
        if (stored != null) {
            try {
                startActivity(stored);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        Intrinsics.checkNotNullParameter(outState, "outState");
        super.onSaveInstanceState(outState);
        getWebView().saveState(outState);
    }
}
