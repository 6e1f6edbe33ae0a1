package id.sr12.kasir;

import app.actions.ApiCompat;
import app.actions.DispatchRunnable;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Foreground service that keeps the local HTTP server up for other devices while the activity is
 * away; every five minutes DispatchRunnable kind 0 decides whether it stops.
 */
public final class ServerService extends Service {
    public static volatile boolean running;
    /**
     * Last time another device reached the local server; written by LocalHttpServer.
     */
    public static volatile long lastRemoteAccess;

    public final Handler handler = new Handler(Looper.getMainLooper());
    private final DispatchRunnable inactivityCheck = new DispatchRunnable(0, this);

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        running = true;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Every start must reach startForeground; notification id 1 replaces the same notification.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification notif = new Notification.Builder(this, "kasir")
                .setSmallIcon(android.R.drawable.stat_sys_upload_done)
                .setContentTitle("Kasir12")
                .setContentText("Server kasir aktif untuk perangkat lain")
                .setContentIntent(open)
                .setOngoing(true)
                .build();
        // The specialUse type is given from API 34, where a foreground service needs a type.
        if (Build.VERSION.SDK_INT >= 34) {
            ApiCompat.startForegroundNotification(this, notif);
        } else {
            startForeground(1, notif);
        }
        // The database is opened and the server started off the UI thread; a failure stops the
        // service.
        final ServerService service = this;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    KasirApplication.databaseFactory.getDatabase(service.getApplication()).startSync();
                } catch (Exception e) {
                    service.stopSelf();
                }
            }
        }).start();
        handler.removeCallbacks(inactivityCheck);
        handler.postDelayed(inactivityCheck, 300000);
        return START_STICKY;
    }

    @Override
    public final void onDestroy() {
        running = false;
        handler.removeCallbacks(inactivityCheck);
        super.onDestroy();
    }
}
