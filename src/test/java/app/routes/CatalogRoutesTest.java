/*
 * Checks catalog updates pulled over HTTP from the maker's server, and the setup path that
 * installs built-in products without that server. A local MakerServer serves a catalog file from a
 * temporary folder, and the test rewrites that file between steps. The preview route lists changes
 * keyed as kind:code, the apply route takes the chosen keys, and the product, image, settings and
 * badge routes then show the result.
 */
package app.routes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubs.server.MakerServer;

public class CatalogRoutesTest extends OwnerSessionTest {
    /**
     * Gives each test a fresh folder for the catalog file and its images folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void catalogChangesArePreviewedAndApplied() throws Exception {
        // The maker's server stand-in serves the catalog file and, from images/ beside it, K1's image.
        File catalog = folder.newFile("catalog.json");
        byte[] png = {(byte) 0x89, 0x50, 1, 2};
        Files.write(folder.newFolder("images").toPath().resolve("k1.png"), png);
        // Port 0 lets the server take any free port; maker.url() is read after start and assigned
        // to serverUrl so that the catalog routes reach it.
        MakerServer maker = new MakerServer(0, catalog);
        maker.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        try {
            String t = ownerToken();
            app.storage.serverUrl = maker.url();
            Files.write(catalog.toPath(), ("{\"version\":1,\"products\":[{\"code\":\"K1\",\"name\":\"Kopi\",\"category\":\"Minuman\",\"price\":3000,\"image_url\":\"/files/k1.png\"},"
                + "{\"code\":\"K2\",\"name\":\"Susu\",\"price\":4000},{\"code\":\"K3\",\"name\":\"Teh\",\"price\":2000}]}").getBytes(StandardCharsets.UTF_8));
            JSONArray first = ok(call("GET", "/api/catalog/preview", null, t)).getJSONArray("items");
            assertEquals(3, first.length());
            // On a first run every product is new, so all three keys take the form new:CODE and
            // all three are applied.
            assertEquals(3, ok(call("POST", "/api/catalog/apply", "{\"keys\":[\"new:K1\",\"new:K2\",\"new:K3\"]}", t)).getInt("applied"));
            JSONObject kopi = ok(call("GET", "/api/products/barcode/K1", null, t));
            assertEquals("Minuman", kopi.getString("category"));
            // The image is copied into the store and served under /img/, readable without a token
            // and equal byte for byte to the file.
            assertTrue(kopi.getString("image_url"), kopi.getString("image_url").startsWith("/img/"));
            Answer image = call("GET", kopi.getString("image_url"), null, null);
            assertEquals(200, image.status);
            assertArrayEquals(png, image.bytes);

            Files.write(catalog.toPath(), ("{\"version\":2,\"products\":[{\"code\":\"K1\",\"name\":\"Kopi\",\"category\":\"Minuman\",\"price\":3500,\"image_url\":\"/files/k1.png\"},"
                + "{\"code\":\"K2\",\"name\":\"Susu\",\"price\":4000,\"status\":\"ended\"},{\"code\":\"K3\",\"name\":\"Teh\",\"price\":2000},{\"code\":\"K4\",\"name\":\"Air\",\"price\":1000}]}").getBytes(StandardCharsets.UTF_8));
            // Version 2 yields three changes: K1's price rises, K2 is marked ended and K4 is
            // added, while the unchanged K3 gives no entry.
            JSONArray second = ok(call("GET", "/api/catalog/preview", null, t)).getJSONArray("items");
            assertEquals(3, second.length());
            assertNotNull(byField(second, "key", "price:K1"));
            assertNotNull(byField(second, "key", "discontinued:K2"));
            assertNotNull(byField(second, "key", "new:K4"));
            JSONObject applied = ok(call("POST", "/api/catalog/apply", "{\"keys\":[\"price:K1\",\"discontinued:K2\",\"new:K4\"]}", t));
            assertEquals(3, applied.getInt("applied"));
            assertEquals(3500, ok(call("GET", "/api/products/" + kopi.getLong("id"), null, t)).getLong("price"));
            JSONArray items = ok(call("GET", "/api/products", null, t)).getJSONArray("items");
            // A discontinued product no longer appears in the product list.
            assertEquals(null, byField(items, "code", "K2"));
            assertNotNull(byField(items, "code", "K4"));
            // Applying stores the catalog version as a setting, after which the catalog badge is
            // off.
            assertEquals("2", app.getSetting("catalog_version"));
            assertFalse(ok(call("GET", "/api/badges", null, t)).getBoolean("catalog"));
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server running.
            maker.stop();
        }
    }

    @Test
    public void catalogSetupWithoutTheMakersServerInstallsTheBuiltInProducts() throws Exception {
        // Setup with the catalog option, with no maker server started in this test, installs the
        // built-in products, including code 0001, and logs the built-in offline source in the
        // activity log.
        String t = ownerToken("catalog");
        JSONArray items = ok(call("GET", "/api/products", null, t)).getJSONArray("items");
        assertTrue(items.length() > 0);
        assertNotNull(byField(items, "code", "0001"));
        assertNotNull(byField(ok(call("GET", "/api/activity", null, t)).getJSONArray("items"), "detail",
                "Setup selesai (Katalog Produk Maju (bawaan, offline))"));
    }
}
