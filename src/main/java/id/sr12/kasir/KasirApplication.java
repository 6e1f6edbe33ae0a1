package id.sr12.kasir;

import app.actions.DriveBackup;

import app.routes.AppDatabase;

import alarms.DriveAlarms;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;

import app.core.AppUpdater;

/**
 * On every process start, creates the three notification channels and arms the drive, stock and
 * update alarms.
 */
public final class KasirApplication extends Application {
    /**
     * Volatile so a value set on one thread is seen by others.
     */
    public static volatile AppDatabase database;
    public static final DriveBackup databaseFactory = new DriveBackup();

    @Override
    public final void onCreate() {
        super.onCreate();
        // Importance 2 (low) for the main channel; the stock and update channels use 3 (default).
        NotificationChannel ch = new NotificationChannel("kasir", "Kasir12", 2);
        Object mgrObj = getSystemService(NotificationManager.class);
        NotificationManager mgr = (NotificationManager) mgrObj;
        mgr.createNotificationChannel(ch);
        DriveAlarms.schedule(this);
        Object mgr2Obj = getSystemService(NotificationManager.class);
        NotificationManager mgr2 = (NotificationManager) mgr2Obj;
        NotificationChannel sch = new NotificationChannel("stok", "Pengingat stok", 3);
        sch.setDescription("Produk perlu order & stok habis yang biasa terjual");
        mgr2.createNotificationChannel(sch);
        DriveBackup.scheduleStockAlarm(this);
        Object mgr3Obj = getSystemService(NotificationManager.class);
        NotificationManager mgr3 = (NotificationManager) mgr3Obj;
        NotificationChannel uch = new NotificationChannel("update", "Update aplikasi", 3);
        uch.setDescription("Versi baru Kasir12 tersedia");
        mgr3.createNotificationChannel(uch);
        AppUpdater.scheduleUpdateAlarm(this);
    }
}
