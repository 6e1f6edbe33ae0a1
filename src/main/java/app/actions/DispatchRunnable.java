package app.actions;

import id.sr12.kasir.ServerService;

/**
 * kind 0: ServerService's inactivity check, run every five minutes
 */
public final class DispatchRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ServerService service = (ServerService) this.target;
                // without multi kasir the service stops after an hour of inactivity, otherwise it checks again in five minutes
                if (!service.getSharedPreferences("kasir", 0).getBoolean("multi_kasir", false) && System.currentTimeMillis() - ServerService.lastRemoteAccess > 3600000) {
                    service.stopSelf();
                    return;
                } else {
                    // reposting itself keeps the inactivity check repeating until the service
                    // stops
                    service.handler.postDelayed(this, 300000);
                    return;
                }
        }
    }
}
