package app.actions;

import android.app.Application;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import id.sr12.kasir.KasirApplication;
import id.sr12.kasir.MainActivity;

import java.util.Set;

/**
 * The two constructors differ only in argument order: (MainActivity, Bundle) selects kind 0,
 * (Bundle, MainActivity) selects kind 1. Swapping the arguments changes the behaviour.
 */
public final class StartupTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final Bundle savedState;

    public StartupTask(Bundle bundle, MainActivity mainActivity) {
        this.kind = 1;
        this.savedState = bundle;
        this.activity = mainActivity;
    }

    public StartupTask(MainActivity mainactivity, Bundle bundle) {
        this.kind = 0;
        this.activity = mainactivity;
        this.savedState = bundle;
    }

    @Override // java.lang.Runnable
    public final void run() {
        final MainActivity act = this.activity;
        Bundle savedstate = this.savedState;
        switch (kind) {
            case 0: {
                Set<String> set = MainActivity.allowedRoutes;
                DriveBackup d = KasirApplication.serverFactory;
                Application application = act.getApplication();
                // The database is initialized before any page load is queued.
                d.getDatabase(application).startSync();
                if (act.getSharedPreferences("kasir", 0).getBoolean("multi_kasir", false)) {
                    int value = 0;
                    act.runOnUiThread(new ServiceStarter(value, act));
                }
                // Queued after the server start, and runOnUiThread keeps that order whether or not
                // this runs on the UI thread.
                act.runOnUiThread(new StartupTask(savedstate, act));
                int apiLevel = Build.VERSION.SDK_INT;
                // Notification permission is a runtime request only from API 33. The flag is saved
                // before asking, so the prompt appears at most once, even after a denial.
                if (apiLevel >= 33) {
                    boolean askNotif = act.getSharedPreferences("kasir", 0).getBoolean("notif_asked", false);
                    if (!askNotif) {
                        act.getSharedPreferences("kasir", 0).edit().putBoolean("notif_asked", true).apply();
                        act.requestNotificationPermission(new ResultMapper(0));
                    }
                }
                break;
            }
            case 1: {
                Set<String> set2 = MainActivity.allowedRoutes;
                // Only on a fresh start; when state is restored the WebView is not reloaded here.
                if (savedstate == null) {
                    String frg;
                    WebView v1 = act.getWebView();
                    Intent intnt = act.getIntent();
                    if (intnt == null || (frg = intnt.getStringExtra("route")) == null || !MainActivity.allowedRoutes.contains(frg)) {
                        frg = "";
                    } else {
                        frg = "#".concat(frg);
                    }
                    v1.loadUrl("http://127.0.0.1:8765/" + frg);
                }
                break;
            }
        }
    }
}
