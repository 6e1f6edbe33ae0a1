/*
 * At process start, registers three notification channels: "kasir" at low importance, and "stok"
 * and "update" at default importance. It also arms the drive, stock and update alarms, so they are
 * set whenever any part of the app brings the process up. Each channel is created before anything
 * can post on it; recreating an existing channel id is allowed and does not fail.
 */
package id.sr12.kasir;

import app.actions.DriveBackup;

import app.routes.AppDatabase;

import alarms.DriveAlarms;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import app.core.AppUpdater;

public final class KasirApplication extends Application {
    /**
     * Volatile, so a database reference written by one thread is visible to readers on other
     * threads.
     */
    public static volatile AppDatabase database;
    /**
     * A single shared DriveBackup whose getDatabase hands out the AppDatabase, as
     * MainActivity.onDestroy does.
     */
    public static final DriveBackup databaseFactory = new DriveBackup();

    @Override
    public final void onCreate() {
        super.onCreate();
        NotificationChannel mainChannel = new NotificationChannel("kasir", "Kasir12", NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(mainChannel);
        DriveAlarms.schedule(this);
        NotificationManager stockManager = getSystemService(NotificationManager.class);
        NotificationChannel stockChannel = new NotificationChannel("stok", "Pengingat stok", NotificationManager.IMPORTANCE_DEFAULT);
        stockChannel.setDescription("Produk perlu order & stok habis yang biasa terjual");
        stockManager.createNotificationChannel(stockChannel);
        DriveBackup.scheduleStockAlarm(this);
        NotificationManager updateManager = getSystemService(NotificationManager.class);
        NotificationChannel updateChannel = new NotificationChannel("update", "Update aplikasi", NotificationManager.IMPORTANCE_DEFAULT);
        updateChannel.setDescription("Versi baru Kasir12 tersedia");
        updateManager.createNotificationChannel(updateChannel);
        AppUpdater.scheduleUpdateAlarm(this);
    }
}
