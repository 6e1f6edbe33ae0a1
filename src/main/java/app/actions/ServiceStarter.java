/*
 * Runs one startup side job chosen by kind and swallows any exception it throws. Kind 0 enables
 * the server for an activity, kind 1 registers the device through a LicenseManager, and other
 * kinds do nothing.
 */
package app.actions;

import id.sr12.kasir.MainActivity;

import app.core.ServerController;
import app.routes.LicenseManager;


public final class ServiceStarter implements Runnable {
    public final int kind;
    public final Object target;

    public ServiceStarter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) target;
                try {
                    // StartupTask posts this kind through runOnUiThread, so an exception is
                    // ignored here rather than thrown on the UI thread.
                    ServerController.setServerEnabled(activity, true);
                } catch (Exception e) {
                }
                break;
            }
            case 1: {
                LicenseManager mgr = (LicenseManager) target;
                try {
                    mgr.registerDevice(3000, 5000);
                } catch (Exception e) {
                }
                break;
            }
        }
    }
}
