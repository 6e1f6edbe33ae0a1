/*
 * Walks two products through creation, search, barcode lookup, update, image upload and download,
 * and deletion, all as the owner. Tea is created without a code and rice with code BRS, and later
 * steps rely on both.
 */
package app.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class ProductRoutesTest extends OwnerSessionTest {

    @Test
    public void productsAreMadeFoundChangedGivenAnImageAndDeleted() throws Exception {
        String t = ownerToken();
        JSONObject tea = ok(call("POST", "/api/products", "{\"name\":\"Teh Botol\",\"price\":5000,\"barcode\":\"8991\",\"category\":\"Minuman\",\"stock\":3}", t));
        // The first product created without a code gets the generated code 0001.
        assertEquals("0001", tea.getString("code"));
        assertEquals("Minuman", tea.getString("category"));
        assertEquals(3, tea.getLong("stock"));
        JSONObject rice = ok(call("POST", "/api/products", "{\"name\":\"Beras 5kg\",\"code\":\"BRS\",\"price\":70000}", t));
        assertEquals("BRS", rice.getString("code"));
        // A product without a name and a second product reusing code BRS are both refused with
        // 400.
        refused(400, call("POST", "/api/products", "{\"price\":1000}", t));
        refused(400, call("POST", "/api/products", "{\"name\":\"Beras lagi\",\"code\":\"BRS\"}", t));

        JSONArray found = ok(call("GET", "/api/products?q=teh", null, t)).getJSONArray("items");
        assertEquals(1, found.length());
        JSONArray byStock = ok(call("GET", "/api/products?sort=stock", null, t)).getJSONArray("items");
        // Sorting by stock puts rice, which was created without a stock value, ahead of tea with
        // 3.
        assertEquals("Beras 5kg", byStock.getJSONObject(0).getString("name"));
        assertEquals(1, ok(call("GET", "/api/products?category=minuman", null, t)).getJSONArray("items").length());

        assertEquals(tea.getLong("id"), ok(call("GET", "/api/products/barcode/8991", null, t)).getLong("id"));
        // Lookup by barcode also finds a product by its code, and brs matches BRS, so the match
        // ignores case.
        assertEquals(rice.getLong("id"), ok(call("GET", "/api/products/barcode/brs", null, t)).getLong("id"));
        refused(404, call("GET", "/api/products/barcode/0000", null, t));

        long id = tea.getLong("id");
        // A PUT carrying only price changes the price and leaves the name as it was.
        assertEquals(5500, ok(call("PUT", "/api/products/" + id, "{\"price\":5500}", t)).getLong("price"));
        assertEquals("Teh Botol", ok(call("GET", "/api/products/" + id, null, t)).getString("name"));

        byte[] png = {(byte) 0x89, 0x50, 0x4E, 0x47, 13, 10, 26, 10, 1, 2, 3};
        // The image body is sent raw with its content type, and the returned URL is fetched with
        // no token at all and returns the same number of bytes.
        String url = ok(call("POST", "/api/products/" + id + "/image", png, "image/png", t)).getString("image_url");
        Answer image = call("GET", url, null, null);
        assertEquals(200, image.status);
        assertEquals(png.length, image.bytes.length);
        assertEquals(url, ok(call("GET", "/api/products/" + id, null, t)).getString("image_url"));
        // One byte over 1024 x 1024 is enough to get 413 and the size message.
        Answer tooLarge = call("POST", "/api/products/" + id + "/image", new byte[1024 * 1024 + 1], "image/png", t);
        refused(413, tooLarge);
        assertEquals("Gambar terlalu besar (maks 1024 KB)", tooLarge.json().getString("error"));

        ok(call("DELETE", "/api/products/" + id, null, t));
        // Tea is already deleted, so the bulk delete of both ids counts only rice.
        assertEquals(1, ok(call("POST", "/api/products/bulk-delete", "{\"ids\":[" + rice.getLong("id") + "," + id + "]}", t)).getInt("deleted"));
        assertEquals(0, ok(call("GET", "/api/products", null, t)).getJSONArray("items").length());
        assertNotNull(byField(ok(call("GET", "/api/activity", null, t)).getJSONArray("items"), "detail", "Hapus 1 barang"));
        assertTrue(ok(call("GET", "/api", null, t)).getString("name").length() > 0);
    }
}
