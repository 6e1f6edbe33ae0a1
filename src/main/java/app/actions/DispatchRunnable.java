package app.actions;

import android.text.TextUtils;
import android.util.Log;

import api.ApiConnection;
import api.ConnectionManager;
import client.ApiClient;
import guard.Guard;
import sections.GuardedSection;
import status.ResultStatus;
import store.ConnectionHolder;
import store.GuardedStore;
import watchers.WatchCallback;
import watchers.Watcher;
import workers.WorkRunner;

import id.sr12.kasir.ServerService;

/**
 * one Runnable for several unrelated jobs; kind decides both the branch and the type target must
 * have, and a wrong pairing fails with ClassCastException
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
            case 10:
                // the callback is read and notified under the watcher's lock
                synchronized (((Watcher) this.target).lock) {
                    WatchCallback watchCallback = (WatchCallback) ((Watcher) this.target).callback;
                    if (watchCallback != null) {
                        watchCallback.notifyChange();
                    }
                }
                return;
            case 1:
                WorkRunner runner = (WorkRunner) this.target;
                Guard runnerGuard = runner.guard;
                GuardedSection section = new GuardedSection(runner);
                ((GuardedStore) runnerGuard).runGuarded(section);
                return;
            case 8:
                ((androidx.fragment.app.B_2) this.target).y(true);
                return;
            case 4:
                ResultStatus result = new ResultStatus(4);
                ((ConnectionManager) this.target).callbacks.report(result);
                return;
            case 0:
                ServerService service = (ServerService) this.target;
                // without multi kasir the service stops after an hour of inactivity, otherwise it checks again in five minutes
                if (!service.getSharedPreferences("kasir", 0).getBoolean("multi_kasir", false) && System.currentTimeMillis() - ServerService.lastActivity > 3600000) {
                    service.stopSelf();
                    return;
                } else {
                    // reposting itself keeps the inactivity check repeating until the service
                    // stops
                    service.handler.postDelayed(this, 300000);
                    return;
                }
            case 5:
                try {
                    androidx.activity.g_2.b((androidx.activity.g_2) this.target);
                } catch (IllegalStateException e) {
                    // only the state-loss error after onSaveInstanceState is swallowed; any other
                    // IllegalStateException is rethrown
                    if (!TextUtils.equals(e.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        throw e;
                    }
                }
                return;
            case 6:
                androidx.fragment.app.j_2 dialog = (androidx.fragment.app.j_2) this.target;
                dialog.S.onDismiss(dialog.a0);
                return;
            case 3:
                ApiConnection connection = (ApiConnection) ((ConnectionHolder) this.target).connection;
                ApiClient apiClient = connection.client;
                // the message starts with the runtime client class name, followed by "
                // disconnecting because it was signed out."
                apiClient.disconnect(apiClient.getClass().getName().concat(" disconnecting because it was signed out."));
                return;
            case 2:
                ((ApiConnection) this.target).handlePending();
                return;
            case 7:
                androidx.fragment.app.n_2 fragment = (androidx.fragment.app.n_2) this.target;
                if (fragment.G != null) {
                    fragment.k().getClass();
                }
                return;
            case 9:
                androidx.lifecycle.p_2 data = (androidx.lifecycle.p_2) this.target;
                Object pending;
                synchronized (data.a) {
                    pending = data.f;
                    data.f = androidx.lifecycle.p_2.k;
                }
                androidx.lifecycle.p_2 receiver = (androidx.lifecycle.p_2) this.target;
                receiver.i(pending);
                return;
            default:
                // any other kind treats target as a Runnable; its exceptions are logged, not
                // rethrown
                try {
                    ((Runnable) this.target).run();
                } catch (Exception e) {
                    Log.e("TransportRuntime.".concat("Executor"), "Background execution failure.", e);
                }
        }
    }
}
