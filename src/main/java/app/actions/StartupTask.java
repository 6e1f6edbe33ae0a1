/*
 * Two-stage startup work for MainActivity, and the order of the constructor's arguments alone
 * picks the stage. Kind 0, built from (activity, bundle), starts database sync and posts the
 * server start to the UI thread when multi_kasir is set. It then posts kind 1 to the UI thread
 * and, on API 33 and later, asks once for notification permission. Kind 1, built from (bundle,
 * activity), loads the local page only when the activity starts without saved state.
 */
package app.actions;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import id.sr12.kasir.KasirApplication;
import id.sr12.kasir.MainActivity;


public final class StartupTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Bundle savedState;

    public StartupTask(Bundle bundle, MainActivity mainActivity) {
        this.kind = 1;
        this.savedState = bundle;
        this.activity = mainActivity;
    }

    public StartupTask(MainActivity mainActivity, Bundle bundle) {
        this.kind = 0;
        this.activity = mainActivity;
        this.savedState = bundle;
    }

    @Override // java.lang.Runnable
    public final void run() {
        final MainActivity activity = this.activity;
        Bundle savedState = this.savedState;
        switch (kind) {
            case 0: {
                DriveBackup factory = KasirApplication.databaseFactory;
                Application application = activity.getApplication();
                factory.getDatabase(application).startSync();
                if (activity.getSharedPreferences("kasir", 0).getBoolean("multi_kasir", false)) {
                    int value = 0;
                    // Posted through ServiceStarter kind 0, which enables the server and ignores
                    // any failure.
                    activity.runOnUiThread(new ServiceStarter(value, activity));
                }
                // Kind 1 is posted to the UI thread because it calls loadUrl on the WebView.
                activity.runOnUiThread(new StartupTask(savedState, activity));
                int apiLevel = Build.VERSION.SDK_INT;
                if (apiLevel >= Build.VERSION_CODES.TIRAMISU) {
                    boolean notifAsked = activity.getSharedPreferences("kasir", 0).getBoolean("notif_asked", false);
                    if (!notifAsked) {
                        // The flag is saved before the request is made, so the prompt is attempted
                        // at most once even if no result ever arrives.
                        activity.getSharedPreferences("kasir", 0).edit().putBoolean("notif_asked", true).apply();
                        // ResultMapper kind 0 ignores the grant result.
                        activity.requestNotificationPermission(new ResultMapper(0));
                    }
                }
                break;
            }
            case 1: {
                // A non-null saved state skips this block, so the page is not loaded again when
                // the activity is recreated with saved state.
                if (savedState == null) {
                    String route;
                    WebView webView = activity.getWebView();
                    Intent intent = activity.getIntent();
                    if (intent == null || (route = intent.getStringExtra("route")) == null || !MainActivity.allowedRoutes.contains(route)) {
                        route = "";
                    } else {
                        route = "#".concat(route);
                    }
                    webView.loadUrl("http://127.0.0.1:8765/" + route);
                }
                break;
            }
        }
    }
}
