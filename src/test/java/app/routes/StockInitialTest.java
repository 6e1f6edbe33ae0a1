/*
 * Runs the initial-stock import over HTTP. It downloads the spreadsheet template, fills it in with
 * SpreadsheetReader and appends a new product row. The filled workbook is posted first to preview,
 * then to apply. Apply may run only once, and undo reverses it: the inserted product is deleted,
 * the updated product gets its old stock back, and the done flag clears so the import can run
 * again.
 */
package app.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.core.SpreadsheetReader;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StockInitialTest extends OwnerSessionTest {
    @Test
    public void initialStockPreviewsAppliesOnceAndUndoes() throws Exception {
        String token = ownerToken();
        long kopi = expect(200, call("POST", "/api/products", "{\"name\":\"Kopi\",\"price\":15000}", token)).getLong("id");
        expect(200, call("POST", "/api/products", "{\"name\":\"Teh\",\"price\":5000}", token));
        assertFalse(expect(200, call("GET", "/api/stock-initial", null, token)).getBoolean("done"));

        // The template is fetched with the token in the query string and no Authorization header.
        // It has three rows, with Stok Awal as the seventh column heading.
        List<List<String>> template = SpreadsheetReader.readRows(call("GET", "/api/stock-initial/template?token=" + token, null, null).bytes);
        assertEquals("Stok Awal", template.get(0).get(6));
        assertEquals(3, template.size());
        List<List<?>> rows = new ArrayList<>();
        for (List<String> row : template) {
            List<Object> copy = new ArrayList<>(row);
            while (copy.size() < 7) copy.add(null);
            // Only the Kopi row gets a barcode and a stock of 12; the Teh row stays as the
            // template gave it.
            if ("Kopi".equals(copy.get(2))) {
                copy.set(1, "8991001");
                copy.set(6, 12);
            }
            rows.add(copy);
        }
        // A row for a product that does not exist yet, which adds Gula.
        rows.add(Arrays.asList(null, "8992002", "Gula", "Dapur", 14000, 12000, 5));
        byte[] filled = SpreadsheetReader.writeWorkbook("Stok Awal", rows);
        String xlsx = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";

        // Preview counts Kopi as an update, Gula as new and the unchanged Teh row as skipped.
        JSONObject counts = expect(200, call("POST", "/api/stock-initial/preview", filled, xlsx, token)).getJSONObject("counts");
        assertEquals(1, counts.getInt("update"));
        assertEquals(1, counts.getInt("new"));
        assertEquals(1, counts.getInt("skip"));
        // Apply reports the same counts and allows undo; a second apply gets 409.
        JSONObject applied = expect(200, call("POST", "/api/stock-initial/apply?name=stok.xlsx", filled, xlsx, token));
        assertEquals(1, applied.getInt("inserted"));
        assertEquals(1, applied.getInt("updated"));
        assertTrue(applied.getJSONObject("status").getBoolean("can_undo"));
        JSONObject updated = expect(200, call("GET", "/api/products/" + kopi, null, token));
        assertEquals(12, updated.getLong("stock"));
        assertEquals("8991001", updated.getString("barcode"));
        assertEquals("Gula", expect(200, call("GET", "/api/products/barcode/8992002", null, token)).getString("name"));
        assertEquals(409, call("POST", "/api/stock-initial/apply", filled, xlsx, token).status);

        // Undo deletes Gula and puts Kopi's stock back to 0, clearing done. With nothing left to
        // undo, a second undo gets 400.
        JSONObject undo = expect(200, call("POST", "/api/stock-initial/undo", null, token));
        assertEquals(1, undo.getInt("deleted"));
        assertEquals(1, undo.getInt("updated"));
        assertEquals(0, expect(200, call("GET", "/api/products/" + kopi, null, token)).getLong("stock"));
        assertFalse(expect(200, call("GET", "/api/stock-initial", null, token)).getBoolean("done"));
        assertEquals(400, call("POST", "/api/stock-initial/undo", null, token).status);
    }
}
