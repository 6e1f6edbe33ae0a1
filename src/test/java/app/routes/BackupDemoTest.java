/*
 * Drives backup, restore and demo data end to end over HTTP, with an owner session from the base
 * class. Small helpers create a product, buy stock with cash and sell it through the same routes
 * the page uses, so every row a backup, restore or demo action touches has gone through real sale
 * and purchase handling. The tests check which device settings a restore keeps and which data it
 * replaces. They also check that demo rows load and clear without touching real rows, and that
 * ending a demo store sends the app back to setup, where a backup can still be restored.
 */
package app.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;

/** Backup and restore (job 25) and demo data (job 26), through the routes the page calls. */
public class BackupDemoTest extends OwnerSessionTest {

    /**
     * Creates a product from only a name and a price and returns its id from the response.
     */
    private long product(String token, String name, long price) throws Exception {
        return ok(call("POST", "/api/products", "{\"name\":\"" + name + "\",\"price\":" + price + "}", token)).getLong("id");
    }

    private void buy(String token, long product, long qty) throws Exception {
        // Every purchase is a cash purchase from one supplier at a unit price of 10000, whatever
        // the product's sale price.
        ok(call("POST", "/api/purchases", "{\"supplier_name\":\"Supplier A\",\"method\":\"cash\",\"items\":[{\"product_id\":"
                + product + ",\"qty\":" + qty + ",\"price\":10000}]}", token));
    }

    private void sell(String token, long product, long qty) throws Exception {
        ok(call("POST", "/api/sales", "{\"method\":\"cash\",\"items\":[{\"product_id\":" + product + ",\"qty\":" + qty + "}]}", token));
    }

    @Test
    public void backupIsRestoredWithTheDeviceSettingsKept() throws Exception {
        String token = ownerToken();
        // Before the backup, 10 units are bought and 2 sold, so the backed-up stock of this
        // product is 8.
        long kopi = product(token, "Kopi", 15000);
        buy(token, kopi, 10);
        sell(token, kopi, 2);

        // The backup is fetched once, and its raw bytes are reused later as the restore body.
        Answer backup = call("GET", "/api/backup", null, token);
        assertEquals(backup.text(), 200, backup.status);
        assertTrue(backup.type.startsWith("application/json"));
        JSONObject file = backup.json();
        assertEquals("kasir-sr12", file.getString("app"));
        assertEquals(1, file.getJSONObject("tables").getJSONArray("products").length());
        assertEquals(1, file.getJSONObject("tables").getJSONArray("sales").length());
        // Taking a backup writes exactly one activity entry with the action backup.
        assertEquals(1, ok(call("GET", "/api/activity?action=backup", null, token)).getJSONArray("items").length());
        // The download header is read from a raw connection to the same endpoint, and the file
        // name must carry an eight-digit date and a four-digit time.
        HttpURLConnection download = (HttpURLConnection) new URL("http://127.0.0.1:8765/api/backup").openConnection();
        download.setRequestProperty("Authorization", "Bearer " + token);
        assertEquals(200, download.getResponseCode());
        String disposition = download.getHeaderField("Content-Disposition");
        download.getInputStream().close();
        assertTrue(disposition, disposition.matches("attachment; filename=\"kasir-sr12-backup-\\d{8}-\\d{4}\\.json\""));

        // The store changes after the backup, and this device gets its licence.
        long teh = product(token, "Teh", 8000);
        buy(token, teh, 5);
        sell(token, kopi, 1);
        // The device code is captured now so it can be compared after the restore.
        String device = app.getSetting("device_code");
        app.saveSetting("license_name", "Toko Berlisensi");
        app.saveSetting("license_key", "KUNCI-PERANGKAT");

        // Once setup is done, a restore without a token is refused with 401.
        assertEquals(401, call("POST", "/api/restore", backup.bytes, "application/json", null).status);
        JSONObject restored = ok(call("POST", "/api/restore", backup.bytes, "application/json", token));
        assertTrue(restored.getBoolean("ok"));
        // The counts come from the backup file, not the live store: the later Teh product and its
        // purchase are gone, leaving one of each.
        assertEquals(1, restored.getJSONObject("counts").getInt("products"));
        assertEquals(1, restored.getJSONObject("counts").getInt("sales"));
        assertEquals(1, restored.getJSONObject("counts").getInt("purchases"));
        assertTrue(restored.getBoolean("setup_done"));
        // The restore reports the name of an automatic backup file, which must exist under
        // backup-auto in the data directory.
        String auto = restored.getString("auto_backup");
        assertTrue(auto, new File(new File((File) app.storage.dataDir, "backup-auto"), auto).isFile());
        // The licence values saved after the backup survive, as does the device code, so these
        // settings are kept from the device rather than taken from the file.
        assertEquals("Toko Berlisensi", app.getSetting("license_name"));
        assertEquals("KUNCI-PERANGKAT", app.getSetting("license_key"));
        assertEquals(device, app.getSetting("device_code"));

        // Sessions are not restored: the owner signs in again and finds the backed-up rows.
        assertEquals(401, call("GET", "/api/sales", null, token).status);
        String again = ok(call("POST", "/api/login", "{\"username\":\"owner\",\"password\":\"rahasia\"}", null)).getString("token");
        assertEquals(1, ok(call("GET", "/api/products", null, again)).getJSONArray("items").length());
        // Stock is 8 again, so the one-unit sale made after the backup is undone by the restore.
        assertEquals(8, ok(call("GET", "/api/products/" + kopi, null, again)).getLong("stock"));
        assertEquals(1, ok(call("GET", "/api/sales", null, again)).getLong("total_count"));
        assertEquals("Toko Uji", ok(call("GET", "/api/app", null, again)).getJSONObject("store").getString("name"));

        // A body that is not JSON gets its own 400 message, distinct from the one given for JSON
        // from another app.
        Answer notJson = call("POST", "/api/restore", "ini bukan backup".getBytes(StandardCharsets.UTF_8), "text/plain", again);
        refused(400, notJson);
        assertEquals("File bukan backup Kasir12 yang valid", notJson.json().getString("error"));
        Answer otherApp = call("POST", "/api/restore", "{\"app\":\"lain\",\"tables\":{}}", again);
        refused(400, otherApp);
        assertEquals("File bukan backup Kasir12", otherApp.json().getString("error"));
        // A file with the right app marker but an incomplete tables object is still refused, and
        // the sales count afterwards shows the stored sales were left as they were.
        refused(400, call("POST", "/api/restore", "{\"app\":\"kasir-sr12\",\"tables\":{\"sales\":[]}}", again));
        assertEquals(1, ok(call("GET", "/api/sales", null, again)).getLong("total_count"));
    }

    @Test
    public void demoDataLoadsShowsAndClearsLeavingRealRows() throws Exception {
        String token = ownerToken();
        long kopi = product(token, "Kopi", 15000);
        long teh = product(token, "Teh", 8000);
        // The real rows are 20 of each product bought and 2 Kopi sold, leaving stocks of 18 and 20
        // that must return after the demo is cleared.
        buy(token, kopi, 20);
        buy(token, teh, 20);
        sell(token, kopi, 2);

        // Before loading, the demo summary reports nothing loaded and zero sales although a real
        // sale exists, so it counts only demo rows.
        JSONObject before = ok(call("GET", "/api/demo", null, token));
        assertFalse(before.getBoolean("loaded"));
        assertEquals(0, before.getJSONObject("counts").getLong("sales"));

        JSONObject loaded = ok(call("POST", "/api/demo/load", null, token));
        assertTrue(loaded.getBoolean("loaded"));
        long demoSales = loaded.getJSONObject("counts").getLong("sales");
        assertTrue(demoSales > 0);
        assertTrue(loaded.getJSONObject("counts").getLong("customers") > 0);
        assertTrue(loaded.getJSONObject("counts").getLong("expenses") > 0);
        // The first demo purchase, 60 days back, stocks 24 of each top product.
        String firstDay = "from=" + LocalDate.now().minusDays(60) + "&to=" + LocalDate.now().minusDays(60);
        JSONObject stockUp = ok(call("GET", "/api/purchases?" + firstDay, null, token));
        assertEquals(1, stockUp.getLong("total_count"));
        assertEquals(2, stockUp.getJSONArray("items").getJSONObject(0).getLong("item_count"));
        assertEquals(48, stockUp.getJSONArray("items").getJSONObject(0).getLong("qty_total"));
        assertTrue(ok(call("GET", "/api/demo", null, token)).getBoolean("loaded"));
        // Listing with a limit of 500 counts every sale: all demo sales plus the one real sale.
        assertEquals(demoSales + 1, ok(call("GET", "/api/sales?limit=500", null, token)).getLong("total_count"));
        // From 29 days back to today is a 30-day window, and a report count equal to demoSales + 1
        // shows that every demo sale falls inside it.
        String month = "from=" + LocalDate.now().minusDays(29) + "&to=" + LocalDate.now();
        assertEquals(demoSales + 1, ok(call("GET", "/api/reports/sales?" + month, null, token)).getLong("count"));
        assertTrue(ok(call("GET", "/api/dashboard?" + month, null, token)).getBoolean("demo"));
        assertTrue(ok(call("GET", "/api/reports/profit-loss?" + month, null, token)).getLong("expense_total") > 0);

        // Loading again while demo data is present is refused with 400.
        refused(400, call("POST", "/api/demo/load", null, token));

        JSONObject cleared = ok(call("POST", "/api/demo/clear", null, token));
        assertFalse(cleared.getBoolean("loaded"));
        // Clearing removes exactly the demo sales counted at load time.
        assertEquals(demoSales, cleared.getJSONObject("removed").getLong("sales"));
        JSONObject after = ok(call("GET", "/api/demo", null, token));
        assertFalse(after.getBoolean("loaded"));
        assertEquals(0, after.getJSONObject("counts").getLong("sales"));
        assertEquals(1, ok(call("GET", "/api/sales", null, token)).getLong("total_count"));
        assertEquals(2, ok(call("GET", "/api/purchases", null, token)).getLong("total_count"));
        // Stocks are back to 20 - 2 = 18 and 20, so the demo's stock changes are reversed along
        // with its rows.
        assertEquals(18, ok(call("GET", "/api/products/" + kopi, null, token)).getLong("stock"));
        assertEquals(20, ok(call("GET", "/api/products/" + teh, null, token)).getLong("stock"));
        assertEquals(0, ok(call("GET", "/api/reports/profit-loss?" + month, null, token)).getLong("expense_total"));
        // Net sales of 30000 are the real sale alone: 2 Kopi at 15000.
        assertEquals(30000, ok(call("GET", "/api/reports/sales?" + month, null, token)).getLong("net"));
    }

    @Test
    public void demoStoreIsSignedInAndEndedBackToSetup() throws Exception {
        app.storage.serverUrl = "http://127.0.0.1:9";
        // While setup is not done, the demo setup needs no token and returns a session for the
        // demo user.
        JSONObject demo = ok(call("POST", "/api/setup/demo", null, null));
        assertTrue(demo.getBoolean("demo"));
        assertEquals("demo", demo.getString("username"));
        String token = demo.getString("token");
        JSONObject status = ok(call("GET", "/api/app", null, token));
        assertTrue(status.getBoolean("setup_done"));
        assertEquals("Toko Contoh", status.getJSONObject("store").getString("name"));
        JSONObject data = ok(call("GET", "/api/demo", null, token));
        assertTrue(data.getBoolean("loaded"));
        assertTrue(data.getJSONObject("counts").getLong("customers") > 0);
        assertTrue(data.getJSONObject("counts").getLong("sales") > 0);
        assertTrue(ok(call("GET", "/api/products", null, token)).getJSONArray("items").length() > 0);
        // The demo user can also sign in with its fixed password.
        assertNotNull(ok(call("POST", "/api/login", "{\"username\":\"demo\",\"password\":\"demo123\"}", null)).getString("token"));
        // Once setup is done, a second demo setup is refused with 403.
        refused(403, call("POST", "/api/setup/demo", null, null));

        // Ending the demo clears setup_done, after which the old token gets 409 on settings and
        // the demo user can no longer sign in.
        JSONObject ended = ok(call("POST", "/api/demo/selesai", null, token));
        assertFalse(ended.getBoolean("setup_done"));
        assertFalse(ok(call("GET", "/api/app", null, null)).getBoolean("setup_done"));
        refused(409, call("GET", "/api/settings", null, token));
        assertEquals(401, call("POST", "/api/login", "{\"username\":\"demo\",\"password\":\"demo123\"}", null).status);

        // setup is needed again, and runs as for a new store
        String owner = ownerToken();
        assertEquals("Toko Uji", ok(call("GET", "/api/app", null, owner)).getJSONObject("store").getString("name"));
        // Ending a demo on a store that is not a demo store is refused with 400.
        refused(400, call("POST", "/api/demo/selesai", null, owner));
    }

    @Test
    public void backupIsRestoredBeforeSetup() throws Exception {
        app.storage.serverUrl = "http://127.0.0.1:9";
        // The backup is taken from a demo store holding a new product with 3 bought and 1 sold,
        // and the demo is then ended so that setup is pending.
        String token = ok(call("POST", "/api/setup/demo", null, null)).getString("token");
        long kopi = product(token, "Kopi", 15000);
        buy(token, kopi, 3);
        sell(token, kopi, 1);
        long sales = ok(call("GET", "/api/sales", null, token)).getLong("total_count");
        Answer backup = call("GET", "/api/backup", null, token);
        assertEquals(backup.text(), 200, backup.status);
        ok(call("POST", "/api/demo/selesai", null, token));
        assertFalse(ok(call("GET", "/api/app", null, null)).getBoolean("setup_done"));

        // With setup pending, the restore is accepted without a token and sets setup_done; unlike
        // a restore over a store that is set up, it names no automatic backup file.
        JSONObject restored = ok(call("POST", "/api/restore", backup.bytes, "application/json", null));
        assertTrue(restored.getBoolean("setup_done"));
        assertTrue(restored.isNull("auto_backup"));
        assertEquals(sales, restored.getJSONObject("counts").getInt("sales"));
        // The demo user can sign in again because the restored data brings its account back.
        String again = ok(call("POST", "/api/login", "{\"username\":\"demo\",\"password\":\"demo123\"}", null)).getString("token");
        // Stock of 2 = 3 bought - 1 sold, taken from the backup.
        assertEquals(2, ok(call("GET", "/api/products/" + kopi, null, again)).getLong("stock"));
        assertEquals(1, ok(call("GET", "/api/activity?action=restore", null, again)).getJSONArray("items").length());
    }
}
