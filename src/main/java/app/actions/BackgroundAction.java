/*
 * Runs one blocking job, selected by mode, as a Function0 that a caller can hand to a background
 * runner. The constructor stores target, argument and data as plain Objects, and invoke() casts
 * them to whatever the chosen branch needs. Mode 0 streams base64-decoded bytes to a Bluetooth
 * device over RFCOMM, with one retry on an insecure socket. The other branches write settings,
 * permissions, a password or categories, or wipe and rebuild tables through SetupService,
 * ApiRouter, DemoDataLoader or AppDatabase. Modes 3 and 5 finish by appending an activity_log row
 * and return what insert returns.
 */
package app.actions;

import app.core.DbMapUtils;
import app.core.JsonAccess;
import app.routes.ApiRouter;
import app.routes.ConfigUtils;
import app.routes.DbSchema;
import app.routes.PinHasher;
import app.routes.AppDatabase;
import app.routes.CurrentUser;
import app.routes.DemoDataLoader;
import app.routes.SetupService;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

/**
 * Background jobs chosen by [mode]: Bluetooth printing, store profile, permissions, transaction
 * reset, password change, demo data removal, customer categories and a single setting.
 */
public final class BackgroundAction implements Function0<Object> {
  /**
   * Selects the branch in invoke(); any value other than 0 to 6 falls to the default branch, which
   * upserts one settings row.
   */
  public final int mode;
  /**
   * Cast per mode: JsBridge for 0, SetupService for 1 and 3, a JsonObject of permission flags for
   * 2, ApiRouter for 4 and 6, DemoDataLoader for 5 and AppDatabase otherwise.
   */
  public final Object target;
  /**
   * Cast per mode: printer address for 0, store name for 1, SetupService for 2, CurrentUser for 3
   * and 5, new PIN for 4, category name for 6 and the setting key otherwise.
   */
  public final Object argument;
  /**
   * Cast per mode: base64 payload for 0, profile JsonObject for 1, an ArrayList collecting results
   * for 2, the backup File for 3, CurrentUser for 4 and 6, a count map for 5 and the setting value
   * otherwise.
   */
  public final Object data;

  /**
   * Parameter order is target, argument, data, mode; BluetoothPermissionCallback, for example,
   * passes the address as argument and the payload as data with mode 0.
   */
  public BackgroundAction(Object target, Object argument, Object data, int mode) {
    this.mode = mode;
    this.target = target;
    this.argument = argument;
    this.data = data;
  }

  @Override
  public final Object invoke() {
    // Fallback for store_phone in mode 1 when the profile has no phone; no other branch reads it.
    String storePhone = "";
    Object arg = this.argument;
    Object data = this.data;
    switch (this.mode) {
      case 0:
        JsBridge bridge = (JsBridge) this.target;
        Context context = bridge.activity;
        // Flag 0 is Base64.DEFAULT; a malformed string throws IllegalArgumentException here,
        // before any Bluetooth work starts.
        byte[] raw = Base64.decode((String) data, 0);
        String address = (String) arg;

        // getSystemService can return null, so a missing manager and a missing adapter both end in
        // the no-Bluetooth error.
        BluetoothManager manager = (BluetoothManager) context.getSystemService("bluetooth");
        BluetoothAdapter adapter =
            manager != null ? manager.getAdapter() : null;
        if (adapter == null) {
          throw new IllegalStateException("HP ini tidak punya Bluetooth");
        }
        if (!adapter.isEnabled()) {
          throw new IllegalStateException(
              "Bluetooth mati. Nyalakan Bluetooth dulu.");
        }
        // Stops any running discovery before connecting; a SecurityException here is swallowed so
        // the connect attempt still goes ahead.
        try {
          adapter.cancelDiscovery();
        } catch (SecurityException e) {}

        // getRemoteDevice throws IllegalArgumentException for an address that is not a valid
        // hardware address, and that happens outside the retry loop.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        Throwable lastErr = null;
        int attempt = 0;
        // At most two attempts: attempt 0 uses a secure socket, attempt 1 an insecure one. Any
        // failure other than SecurityException stores lastErr and advances attempt, and when
        // attempt reaches 2 the loop throws. A SecurityException at either stage aborts at once
        // with the permission message.
        while (true) {
          if (attempt < 2) {
            BluetoothSocket socket;
            UUID serialUuid = BluetoothUuids.serialPortUuid;
            try {
              if (attempt == 0) {
                socket = device.createRfcommSocketToServiceRecord(serialUuid);
              } else {
                // Percobaan kedua memakai socket RFCOMM tak-aman.
                socket = device.createInsecureRfcommSocketToServiceRecord(serialUuid);
              }
            } catch (SecurityException e) {
              throw new IllegalStateException(
                  "Izin Bluetooth belum diberikan. Buka Pengaturan HP › Aplikasi › Kasir12 › Izin › izinkan \"Perangkat di sekitar\".");
            } catch (Exception e) {
              lastErr = e;
              attempt++;
              continue;
            }
            try {
              try {
                socket.connect();

                // Kirim per 512 byte dengan jeda singkat di antara potongan.
                OutputStream outputStream = socket.getOutputStream();
                int offset = 0;
                while (offset < raw.length) {
                  // For a 1200-byte payload the chunks are 512, 512 and 176 bytes, each one
                  // flushed and followed by a 15 ms pause.
                  int chunkLen = Math.min(512, raw.length - offset);
                  outputStream.write(raw, offset, chunkLen);
                  outputStream.flush();
                  offset += chunkLen;
                  Thread.sleep(15);
                }
                // Keeps the connection open 300 ms after the last chunk before the socket is
                // closed.
                Thread.sleep(300);
              } catch (Throwable e) {
                // Rethrown after closeFinally(socket, e) so the handlers below decide between abort and
                // retry. An InterruptedException from sleep is retried like any other exception.
                CloseableKt.closeFinally(socket, e);
                throw e;
              }
              // Runs only when sending succeeded; on the error path closeFinally has already
              // closed the socket.
              socket.close();
            } catch (SecurityException e) {
              throw new IllegalStateException(
                  "Izin Bluetooth belum diberikan. Buka Pengaturan HP › Aplikasi › Kasir12 › Izin › izinkan \"Perangkat di sekitar\".");
            } catch (Exception e) {
              lastErr = e;
              attempt++;
              continue;
            }
            // A failed first attempt followed by a successful second one still ends here with the
            // bridge's OK JSON.
            return JsBridge.okJson(bridge);
          } else {
            // Only the catch blocks advance attempt, and each sets lastErr, so lastErr holds the
            // last failure whenever this is reached.
            throw new IllegalStateException(
                String.join("",
                    "Gagal terhubung ke printer. Pastikan printer menyala & sudah dipasangkan. (",
                    lastErr != null ? lastErr.getMessage() : null,
                    ")"));
          }
        }
      case 1:
        SetupService setupService = (SetupService) this.target;
        // Store name is saved exactly as given. Address and phone come trimmed from the profile
        // JSON, and a missing one is saved as an empty string.
        setupService.saveSetting("store_name", (String) arg);
        JsonObject profile = (JsonObject) data;
        String storeAddress = JsonAccess.getTrimmedString(profile, "address");
        if (storeAddress == null) {
          storeAddress = "";
        }
        setupService.saveSetting("store_address", storeAddress);
        String phoneValue = JsonAccess.getTrimmedString(profile, "phone");
        if (phoneValue != null) {
          storePhone = phoneValue;
        }
        setupService.saveSetting("store_phone", storePhone);
        return Unit.INSTANCE;
      case 2:
        // Every key must be a known permission code. The first unknown key fails via
        // failWithMessage after the keys before it have already been written.
        for (Object item : ((JsonObject) this.target).entrySet()) {
          Map.Entry entry = (Map.Entry) item;
          String key = (String) entry.getKey();
          JsonElement element = (JsonElement) entry.getValue();
          if (!DbSchema.permissionCodes.contains(key)) {
            ConfigUtils.failWithMessage("Kode izin '", key, "' tidak dikenal");
            throw null;
          } else {
            JsonPrimitive primitive = element instanceof JsonPrimitive ? (JsonPrimitive) element : null;
            // Only the primitive contents "true" and "1" grant access. Anything else, such as
            // false, 0, JSON null, an object or an array, stores 0.
            String content = primitive != null ? JsonElementKt.getContentOrNull(primitive) : null;
            boolean allowed =
                Intrinsics.areEqual(content, "true")
                    || Intrinsics.areEqual(content, "1");
            // Each stored key also adds a line to data, e.g. a known key with value true adds
            // "key=ya".
            SetupService setup = (SetupService) arg;
            ((AppDatabase) setup.app)
                .database
                .executeSql(
                    "INSERT OR REPLACE INTO permissions(code, allowed) VALUES(?,?)",
                    key,
                    allowed ? 1 : 0);
            ((ArrayList) data)
                .add(key + "=" + (allowed ? "ya" : "tidak"));
          }
        }
        return Unit.INSTANCE;
      case 3:
        // These tables are emptied in this order. Products are kept, but their stock and avg_cost
        // are zeroed below.
        List tables =
            CollectionsKt.listOf(
                new String[] {
                  "sales",
                  "sale_items",
                  "receivable_payments",
                  "purchases",
                  "purchase_items",
                  "payable_payments",
                  "expenses",
                  "stock_adjustments",
                  "stock_moves",
                  "customers",
                  "suppliers",
                  "customer_deposits"
                });
        Iterator tableIterator = tables.iterator();
        while (tableIterator.hasNext()) {
          String table = (String) tableIterator.next();
          DatabaseHelper db = ((AppDatabase) ((SetupService) this.target).app).database;
          db.executeSql("DELETE FROM " + table);
        }
        DatabaseHelper stockDb =
            ((AppDatabase) ((SetupService) this.target).app).database;
        // Every product gets the same updated_at, taken from a single currentTime() call.
        stockDb.executeSql(
            "UPDATE products SET stock=0, avg_cost=0, updated_at=?",
            ((AppDatabase) ((SetupService) this.target).app).currentTime());
        ((SetupService) this.target).saveSetting("demo_loaded", "0");
        // Stok awal per produk (stock_initial_<id>) ikut dihapus.
        DatabaseHelper settingsDb =
            ((AppDatabase) ((SetupService) this.target).app).database;
        settingsDb.executeSql("DELETE FROM settings WHERE key LIKE 'stock_initial_%'");
        DatabaseHelper logDb =
            ((AppDatabase) ((SetupService) this.target).app).database;
        Object[] logArgs = new Object[5];
        logArgs[0] =
            ((AppDatabase) ((SetupService) this.target).app).currentTime();
        CurrentUser user = (CurrentUser) this.argument;
        logArgs[1] = user.userId;
        // Only the backup file's name goes into the log detail, e.g. a file b.db gives "Reset
        // semua transaksi (backup otomatis: b.db)".
        String name = ((File) data).getName();
        logArgs[2] =
            user.name;
        logArgs[3] = "reset";
        logArgs[4] =
            String.join("",
                "Reset semua transaksi (backup otomatis: ",
                name,
                ")");
        return logDb.insert(
            "INSERT INTO activity_log(created_at, user_id, user_name, action, detail) VALUES(?,?,?,?,?)",
            logArgs);
      case 4:
        DatabaseHelper usersDb =
            ((AppDatabase) ((ApiRouter) this.target).primary).database;
        // Only the hashPin result is stored, in the row whose id is the userId of the CurrentUser
        // in data.
        String passHash =
            PinHasher.hashPin((String) this.argument);
        CurrentUser account = (CurrentUser) data;
        return usersDb.executeSql(
            "UPDATE users SET pass_hash=? WHERE id=?", passHash, account.userId);
      case 5:
        DemoDataLoader demoSeeder = (DemoDataLoader) this.target;
        // Demo customers and suppliers that non-demo sales or purchases refer to are marked as
        // real first, so the is_demo deletes below leave them in place.
        demoSeeder.getApp().database.executeSql(
            "UPDATE customers SET is_demo=0 WHERE is_demo=1 AND id IN (SELECT customer_id FROM sales WHERE is_demo=0 AND customer_id IS NOT NULL)");
        DatabaseHelper promotedDb =
            demoSeeder.getApp().database;
        promotedDb.executeSql(
            "UPDATE suppliers SET is_demo=0 WHERE is_demo=1 AND id IN (SELECT supplier_id FROM purchases WHERE is_demo=0 AND supplier_id IS NOT NULL)");
        Iterator<String> iterator = DbSchema.demoTableNames.iterator();
        while (iterator.hasNext()) {
          String table = iterator.next();
          DatabaseHelper db = demoSeeder.getApp().database;
          db.executeSql("DELETE FROM " + table + " WHERE is_demo=1");
        }
        DatabaseHelper cleanupDb = demoSeeder.getApp().database;
        // With demo parents gone, child rows and shipping expenses whose sale or purchase no
        // longer exists are removed.
        cleanupDb.executeSql(
            "DELETE FROM sale_items WHERE sale_id NOT IN (SELECT id FROM sales)");
        cleanupDb.executeSql(
            "DELETE FROM purchase_items WHERE purchase_id NOT IN (SELECT id FROM purchases)");
        cleanupDb.executeSql(
            "DELETE FROM receivable_payments WHERE sale_id NOT IN (SELECT id FROM sales)");
        cleanupDb.executeSql(
            "DELETE FROM payable_payments WHERE purchase_id NOT IN (SELECT id FROM purchases)");
        cleanupDb.executeSql(
            "DELETE FROM expenses WHERE source='sale_shipping' AND ref_id NOT IN (SELECT id FROM sales)");
        cleanupDb.executeSql(
            "DELETE FROM expenses WHERE source='purchase_shipping' AND ref_id NOT IN (SELECT id FROM purchases)");
        // Hitung ulang stok dan harga pokok rata-rata tiap produk dari stock_moves.
        HashMap totalsByProduct = new HashMap();
        // Replays stock_moves in created_at, then id order. Each product gets a two-slot array:
        // [0] is the running stock and [1] the weighted average cost.
        for (Map moveRow :
            (ArrayList<Map>)
                (ArrayList) cleanupDb.query(
                    "SELECT product_id, type, qty, unit_cost FROM stock_moves ORDER BY created_at, id")) {
          Long productId = DbMapUtils.getLong("product_id", moveRow);
          Object found = totalsByProduct.get(productId);
          if (found == null) {
            double[] newTotals = new double[2];
            totalsByProduct.put(productId, newTotals);
            found = newTotals;
          }
          double[] totals = (double[]) found;
          long qty = DbMapUtils.getLong("qty", moveRow);
          String type = DbMapUtils.getString("type", moveRow);
          // Purchases, and init moves with a positive unit cost, update the average; other moves
          // and non-positive quantities only change the running stock.
          boolean isPurchase =
              Intrinsics.areEqual(type, "purchase")
                  || (Intrinsics.areEqual(type, "init")
                      && DbMapUtils.getDouble("unit_cost", moveRow) > 0.0);
          if (isPurchase && qty > 0) {
            // Negative running stock counts as zero, so the next purchase sets the average to its
            // own unit cost. Example: 10 units at 100, then 5 bought at 130, gives (130*5 +
            // 100*10) / 15 = 110.
            double prevStock = Math.max(totals[0], 0.0);
            double avgCost =
                prevStock <= 0.0
                    ? DbMapUtils.getDouble("unit_cost", moveRow)
                    : ((DbMapUtils.getDouble("unit_cost", moveRow) * qty)
                            + (totals[1] * prevStock))
                        / (prevStock + qty);
            totals[1] = avgCost;
          }
          // qty is added with its sign for every move type, whether or not the average changed.
          totals[0] = totals[0] + qty;
        }
        // Every product row is rewritten: one with no moves gets stock 0 and avg_cost 0, and the
        // double stock total is truncated to a long.
        for (Map productRow : (ArrayList<Map>) (ArrayList) cleanupDb.query("SELECT id FROM products")) {
          double[] productTotals =
              (double[]) totalsByProduct.get(
                  DbMapUtils.getLong("id", productRow));
          cleanupDb.executeSql(
              "UPDATE products SET stock=?, avg_cost=? WHERE id=?",
              productTotals != null ? (long) productTotals[0] : 0L,
              productTotals != null ? productTotals[1] : 0.0,
              DbMapUtils.getLong("id", productRow));
        }
        // currentTime() is passed as the fallback for install_at, and products with an earlier
        // created_at are raised to that value.
        long installAt =
            demoSeeder.getApp().getLongSetting(
                "install_at", demoSeeder.getApp().currentTime());
        DatabaseHelper productsDb = demoSeeder.getApp().database;
        productsDb.executeSql(
            "UPDATE products SET created_at=? WHERE created_at<?",
            installAt,
            installAt);
        demoSeeder.getApp().database.executeSql(
            "INSERT OR REPLACE INTO settings(key, value) VALUES('demo_loaded','0')");
        DatabaseHelper demoLogDb = demoSeeder.getApp().database;
        Object[] demoLogArgs = new Object[5];
        demoLogArgs[0] =
            demoSeeder.getApp().currentTime();
        CurrentUser actor = (CurrentUser) this.argument;
        demoLogArgs[1] =
            actor.userId;
        // data maps "sales" and "purchases" to counts; a missing key appears as null in the detail
        // text.
        LinkedHashMap counts = (LinkedHashMap) data;
        Object salesCount = counts.get("sales");
        Object purchaseCount = counts.get("purchases");
        demoLogArgs[2] =
            actor.name;
        demoLogArgs[3] = "demo_hapus";
        demoLogArgs[4] =
            "Hapus data contoh (" + salesCount + " penjualan, " + purchaseCount + " pembelian)";
        return demoLogDb.insert(
            "INSERT INTO activity_log(created_at, user_id, user_name, action, detail) VALUES(?,?,?,?,?)",
            demoLogArgs);
      case 6:
        ApiRouter router = (ApiRouter) this.target;
        List categories = router.customerCategories();
        String category = (String) arg;
        if (categories == null || !categories.isEmpty()) {
          Iterator categoryIt = categories.iterator();
          while (categoryIt.hasNext()) {
            // A category equal, ignoring case, to an existing one fails with "sudah ada"
            // before anything is saved.
            if (StringsKt.equals((String) categoryIt.next(), category, true)) {
              ConfigUtils.failWithMessage("Kategori ", category, " sudah ada");
              throw null;
            }
          }
        }
        // The saved list is the old categories followed by the new one. The change is then logged
        // as kategori_pelanggan for the user in data.
        ArrayList updated = new ArrayList<>(categories.size() + 1);
        updated.addAll(categories);
        updated.add(category);
        router.saveCustomerCategories(updated);
        String detail = "Tambah kategori pelanggan ".concat(category);
        router.logActivity((CurrentUser) data, "kategori_pelanggan", detail);
        return Unit.INSTANCE;
      default:
        // Upserts one settings row keyed by argument; a null value is stored as an empty string.
        DatabaseHelper settingDb =
            ((AppDatabase) this.target).database;
        String value = (String) data;
        return settingDb.executeSql(
            "INSERT OR REPLACE INTO settings(key, value) VALUES(?,?)",
            (String) arg,
            value != null ? value : "");
    }
  }
}
