/*
 * Drives a set-up store through a new product, a stock count of 5 and a one-unit sale, then calls
 * the reset route and checks what it keeps and what it clears. The reset answers with the name of
 * an automatic backup, which must exist as a file under backup-auto in the data directory.
 * Afterwards the sale list is empty, the product keeps its name but has stock 0, and the activity
 * log holds exactly one reset entry.
 */
package app.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;

public class ResetTest extends OwnerSessionTest {
    @Test
    public void resetBacksUpThenEmptiesTransactions() throws Exception {
        String token = ownerToken();
        long product = expect(200, call("POST", "/api/products", "{\"name\":\"Kopi\",\"price\":15000}", token)).getLong("id");
        expect(200, call("POST", "/api/stock/adjust", "{\"items\":[{\"product_id\":" + product + ",\"counted\":5}]}", token));
        expect(200, call("POST", "/api/sales", "{\"method\":\"cash\",\"items\":[{\"product_id\":" + product + ",\"qty\":1}]}", token));

        String backup = expect(200, call("POST", "/api/reset", null, token)).getString("auto_backup");
        assertTrue(new File(new File((File) app.storage.dataDir, "backup-auto"), backup).isFile());
        assertEquals(0, expect(200, call("GET", "/api/sales", null, token)).getJSONArray("items").length());
        JSONObject kopi = expect(200, call("GET", "/api/products/" + product, null, token));
        assertEquals("Kopi", kopi.getString("name"));
        assertEquals(0, kopi.getLong("stock"));
        assertTrue(expect(200, call("GET", "/api/activity?action=reset", null, token)).getJSONArray("items").length() == 1);
    }
}
