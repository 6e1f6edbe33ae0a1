/*
 * Checks the informational routes for a fresh owner session: server info, the row counts of the
 * data summary, the badge counters and the root name. The multi_kasir flag is flipped in the kasir
 * shared preferences and written with commit, so it is stored before the next request, and server
 * info then reports the new value.
 */
package app.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class InfoRoutesTest extends OwnerSessionTest {

    @Test
    public void serverInfoDataSummaryAndBadgesAnswer() throws Exception {
        String t = ownerToken();
        JSONObject info = ok(call("GET", "/api/server-info", null, t));
        assertEquals(8765, info.getInt("port"));
        assertFalse(info.getBoolean("multi_kasir"));
        context.getSharedPreferences("kasir", 0).edit().putBoolean("multi_kasir", true).commit();
        assertTrue(ok(call("GET", "/api/server-info", null, t)).getBoolean("multi_kasir"));

        ok(call("POST", "/api/products", "{\"name\":\"Gula\",\"stock\":2}", t));
        JSONObject tables = ok(call("GET", "/api/data-summary", null, t)).getJSONObject("tables");
        assertEquals(1, tables.getLong("products"));
        assertEquals(1, tables.getLong("users"));
        // Creating the product with stock 2 accounts for the single stock move, and the one user
        // is the owner from setup.
        assertEquals(1, tables.getLong("stock_moves"));

        JSONObject badges = ok(call("GET", "/api/badges", null, t));
        assertEquals(0, badges.getInt("order"));
        assertEquals(0, badges.getInt("receivables"));
        assertFalse(badges.getBoolean("catalog"));
        assertEquals("kasir-sr12", ok(call("GET", "/api", null, t)).getString("name"));
    }
}
