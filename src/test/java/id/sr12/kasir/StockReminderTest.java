/*
 * Tests the daily stock reminder as Android would run it: it finds the alarm armed for
 * StockAlarmReceiver, fires it through Robolectric's AlarmManager shadow, and waits for the
 * receiver's asynchronous work. It then reads the notification posted on channel stok. Products
 * and a sale are seeded through the app database from AppTestBase. Three cases follow: low stock
 * posts a reminder, the setting stock_notify at 0 posts nothing, and restocking posts nothing.
 * Each firing also checks that the alarm is armed again.
 */
package id.sr12.kasir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.os.Looper;

import java.time.LocalDate;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBroadcastPendingResult;

/** Job 37: the daily stock reminder, fired as Android fires it. */
public class StockReminderTest extends AppTestBase {
    @Test
    public void alarmPostsTheReminderOnlyWhenStockNeedsAttention() throws Exception {
        app.storage.serverUrl = "http://127.0.0.1:9";
        long now = System.currentTimeMillis();
        // Sold 30 in the last 30 days with 2 left: below its order point. A best seller sold out.
        long gula = app.database.insert("INSERT INTO products(code, name, price, stock, best, created_at) VALUES(?,?,?,?,?,?)", "G001", "Gula", 15000L, 2L, 0L, now);
        // Stock 0 and marked best seller: this is the sold-out product the text below counts.
        app.database.insert("INSERT INTO products(code, name, price, stock, best, created_at) VALUES(?,?,?,?,?,?)", "B001", "Beras", 70000L, 0L, 1L, now);
        // Dated today, so the 30 units sold on the next line fall inside the 30-day window.
        long sale = app.database.insert("INSERT INTO sales(no, date, created_at, status) VALUES(?,?,?,?)", "S-1", LocalDate.now().toString(), now, "done");
        app.database.insert("INSERT INTO sale_items(sale_id, product_id, qty, price) VALUES(?,?,?,?)", sale, gula, 30L, 15000L);

        NotificationManager nm = context.getSystemService(NotificationManager.class);
        fireStockAlarm();
        Notification n = stockNotification();
        assertNotNull("stock notification", n);
        // The title counts both products; the text splits them into Gula to order and Beras sold
        // out.
        assertEquals("2 produk perlu perhatian", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(n.extras.getString(Notification.EXTRA_TEXT).startsWith("1 perlu order, 1 stok habis"));
        String route = shadowOf(n.contentIntent).getSavedIntent().getStringExtra("route");
        assertEquals("/produk?f=perhatian", route);
        // MainActivity must accept the route the notification opens.
        assertTrue(MainActivity.allowedRoutes.contains(route));

        // Clears the first reminder, so it can't be found by the null checks that follow.
        nm.cancelAll();
        app.saveSetting("stock_notify", "0");
        // With the setting off, the alarm still fires and is armed again (fireStockAlarm asserts
        // both), but no notification may appear.
        fireStockAlarm();
        assertNull(stockNotification());

        app.saveSetting("stock_notify", "1");
        // Every product now has 40 in stock, so neither Gula nor Beras needs attention.
        app.database.executeSql("UPDATE products SET stock=40");
        fireStockAlarm();
        assertNull(stockNotification());
    }

    // Fires the armed alarm, waits for the receiver's work and checks the alarm is armed again.
    private void fireStockAlarm() throws Exception {
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = stockAlarm(alarms);
        assertNotNull("stock alarm armed", alarm);
        alarms.fireAlarm(alarm);
        // Idling the main looper delivers the broadcast that the alarm's PendingIntent sent.
        shadowOf(Looper.getMainLooper()).idle();
        boolean delivered = false;
        for (ShadowApplication.Wrapper w : shadowOf(context).getRegisteredReceivers()) {
            BroadcastReceiver receiver = w.getBroadcastReceiver();
            if (receiver instanceof StockAlarmReceiver) {
                // The receiver must have called goAsync; its pending result's future completes
                // only when that work finishes.
                assertTrue(shadowOf(receiver).wentAsync());
                ShadowBroadcastPendingResult pending = Shadow.extract(shadowOf(receiver).getOriginalPendingResult());
                // Waits at most 30 seconds; a timeout throws and fails the test.
                pending.getFuture().get(30, TimeUnit.SECONDS);
                delivered = true;
            }
        }
        assertTrue("delivered to StockAlarmReceiver", delivered);
        ShadowAlarmManager.ScheduledAlarm next = stockAlarm(alarms);
        assertNotNull("stock alarm armed again", next);
        // The next alarm's trigger time must lie in the future, or the reminder would not recur
        // daily.
        assertTrue(next.getTriggerAtMs() > System.currentTimeMillis());
    }

    private ShadowAlarmManager.ScheduledAlarm stockAlarm(ShadowAlarmManager alarms) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
            // Alarms without a PendingIntent are skipped. A match is made on the class named in
            // the saved intent's component.
            if (a.operation != null && StockAlarmReceiver.class.getName().equals(shadowOf(a.operation).getSavedIntent().getComponent().getClassName())) {
                return a;
            }
        }
        return null;
    }

    /**
     * Returns the first notification on channel stok, or null if none is posted.
     */
    private Notification stockNotification() {
        for (Notification n : shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if ("stok".equals(n.getChannelId())) {
                return n;
            }
        }
        return null;
    }
}
