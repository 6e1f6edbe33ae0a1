/*
 * Drives the product spreadsheet import end to end as the owner. It downloads the template, fills
 * it with one row of each kind, previews the counts, applies the same bytes and then reads the
 * products back. The template's own first row is reused as the header, so the test follows
 * whatever columns the template reports.
 */
package app.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.core.SpreadsheetReader;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class ImportTest extends OwnerSessionTest {
    @Test
    public void productWorkbookPreviewsAndApplies() throws Exception {
        String token = ownerToken();
        JSONObject kopi = expect(200, call("POST", "/api/products", "{\"name\":\"Kopi\",\"price\":15000}", token));
        // The token goes in the query string and no session token is passed, the way a browser
        // download link would send it.
        Answer template = call("GET", "/api/products-import/template?token=" + token, null, null);
        assertEquals(200, template.status);
        List<String> header = SpreadsheetReader.readRows(template.bytes).get(0);
        assertEquals(Arrays.asList("Kode", "Barcode", "Nama Barang", "Kategori", "Harga Jual", "Harga Modal", "Stok Awal (barang baru)"), header);

        // Rows in order: a name starting with CONTOH, which preview counts as an example; Kopi's
        // existing code, an update to 17000; a new product Teh; and a row with a barcode but no
        // name, which is the one error.
        byte[] filled = SpreadsheetReader.writeWorkbook("Produk", Arrays.asList(header,
                Arrays.asList(null, null, "CONTOH Kopi Bubuk 200g", "Minuman", 15000, 11000, 10),
                Arrays.asList(kopi.getString("code"), null, "Kopi", null, 17000, null, null),
                Arrays.asList(null, null, "Teh", "Minuman", 5000, 3000, 4),
                Arrays.asList(null, "899001", null, null, 7000, null, null)));
        String xlsx = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
        JSONObject preview = expect(200, call("POST", "/api/products-import/preview", filled, xlsx, token));
        JSONObject counts = preview.getJSONObject("counts");
        assertEquals(1, counts.getInt("example"));
        assertEquals(1, counts.getInt("update"));
        assertEquals(1, counts.getInt("new"));
        assertEquals(1, counts.getInt("error"));

        // Apply still reports Teh as inserted, which shows that the preview call before it stored
        // nothing; the example and error rows are left out of both counts.
        JSONObject applied = expect(200, call("POST", "/api/products-import/apply", filled, xlsx, token));
        assertEquals(1, applied.getInt("inserted"));
        assertEquals(1, applied.getInt("updated"));
        assertEquals(17000, expect(200, call("GET", "/api/products/" + kopi.getLong("id"), null, token)).getLong("price"));
        String list = expect(200, call("GET", "/api/products?q=Teh", null, token)).toString();
        assertTrue(list, list.contains("\"Teh\""));
        // A body that is not a spreadsheet, sent as text/plain, is refused with 400.
        assertEquals(400, call("POST", "/api/products-import/preview", "bukan excel".getBytes(), "text/plain", token).status);
    }
}
