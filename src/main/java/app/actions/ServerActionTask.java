/*
 * Performs one activity-level action for a JsBridge, chosen by kind. Kind 0 runs the external app
 * launcher from app.core. Kind 1 opens the unknown-app-sources settings screen for this package.
 * Kind 2 turns the server off, and every other kind turns it on, through ServerController. Kinds 0
 * and 1 fall back to openExternalUrl when their launch throws.
 */
package app.actions;

import android.content.Intent;
import android.net.Uri;

import id.sr12.kasir.MainActivity;

import app.core.TailscaleLauncher;
import app.core.ServerController;

public final class ServerActionTask implements Runnable {
    public final int kind;
    public final JsBridge owner;

    public ServerActionTask(JsBridge bridge, int kind) {
        this.kind = kind;
        this.owner = bridge;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = owner.activity;
                try {
                    TailscaleLauncher.launch(activity);
                } catch (Exception e) {
                    // If the launch throws, the store listing page is opened instead.
                    activity.openExternalUrl("https://play.google.com/store/apps/details?id=com.tailscale.ipn");
                }
                break;
            }
            case 1: {
                JsBridge bridge = owner;
                try {
                    // Opens the per-package setting that allows this app to install APKs; if
                    // starting it throws, the same package: URI is handed to openExternalUrl.
                    bridge.activity.startActivity(new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + bridge.activity.getPackageName())));
                } catch (Exception e) {
                    MainActivity activity = bridge.activity;
                    activity.openExternalUrl("package:" + activity.getPackageName());
                }
                break;
            }
            case 2: {
                // Kinds 2 and above are not caught here, so an exception from setServerEnabled
                // reaches the thread that runs this task.
                ServerController.setServerEnabled(owner.activity, false);
                break;
            }
            default: {
                ServerController.setServerEnabled(owner.activity, true);
                break;
            }
        }
    }
}
