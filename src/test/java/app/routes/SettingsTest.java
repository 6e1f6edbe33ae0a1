/*
 * Reads and writes store settings over HTTP as the owner. Values come back as strings: false
 * becomes 0 and a number becomes its text. A refused write leaves earlier values in place. An
 * uploaded logo is served at a /img/logo- URL that the public app info also reports, and deleting
 * it makes that URL 404 and clears store_logo_url.
 */
package app.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class SettingsTest extends OwnerSessionTest {
    @Test
    public void settingsAreReadChangedAndChecked() throws Exception {
        String token = ownerToken();
        JSONObject settings = expect(200, call("GET", "/api/settings", null, token));
        assertEquals("Toko Uji", settings.getString("store_name"));
        // The settings read leaves license_key out.
        assertFalse(settings.has("license_key"));

        JSONObject changed = expect(200, call("PUT", "/api/settings",
                "{\"store_name\":\"Toko Baru\",\"receipt_show_logo\":false,\"order_days\":\"10\",\"printer_width\":42}", token));
        assertEquals("Toko Baru", changed.getString("store_name"));
        assertEquals("0", changed.getString("receipt_show_logo"));
        assertEquals("10", changed.getString("order_days"));
        assertEquals("42", changed.getString("printer_width"));
        // Refused: setup_done cannot be written here, order_days must be numeric, and stock_notify
        // refuses this value. The read that follows shows none of these changed order_days.
        assertEquals(400, call("PUT", "/api/settings", "{\"setup_done\":\"0\"}", token).status);
        assertEquals(400, call("PUT", "/api/settings", "{\"order_days\":\"sepuluh\"}", token).status);
        assertEquals(400, call("PUT", "/api/settings", "{\"stock_notify\":\"mungkin\"}", token).status);
        assertEquals("10", expect(200, call("GET", "/api/settings", null, token)).getString("order_days"));

        // The bytes are sent raw with an image/png content type rather than as JSON.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 13};
        String url = expect(200, call("POST", "/api/settings/logo", png, "image/png", token)).getString("logo_url");
        assertTrue(url.startsWith("/img/logo-"));
        assertEquals(url, expect(200, call("GET", "/api/app", null, null)).getJSONObject("store").getString("logo_url"));
        assertEquals(200, call("GET", url, null, null).status);
        expect(200, call("DELETE", "/api/settings/logo", null, token));
        assertEquals(404, call("GET", url, null, null).status);
        assertTrue(expect(200, call("GET", "/api/settings", null, token)).isNull("store_logo_url"));
    }
}
