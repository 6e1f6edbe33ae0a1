package app.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class CatalogRoutesTest extends OwnerSessionTest {
    private volatile String catalog;

    @Test
    public void catalogChangesArePreviewedAndApplied() throws Exception {
        // A small central catalog on this machine: GET /api/catalog and one image.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/api/catalog") ? catalog.getBytes(StandardCharsets.UTF_8) : new byte[] {(byte) 0x89, 0x50, 1, 2};
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String t = ownerToken();
            app.storage.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
            catalog = "{\"version\":1,\"products\":[{\"code\":\"K1\",\"name\":\"Kopi\",\"category\":\"Minuman\",\"price\":3000,\"image_url\":\"/files/k1.png\"},"
                + "{\"code\":\"K2\",\"name\":\"Susu\",\"price\":4000},{\"code\":\"K3\",\"name\":\"Teh\",\"price\":2000}]}";
            JSONArray first = ok(call("GET", "/api/catalog/preview", null, t)).getJSONArray("items");
            assertEquals(3, first.length());
            assertEquals(3, ok(call("POST", "/api/catalog/apply", "{\"keys\":[\"new:K1\",\"new:K2\",\"new:K3\"]}", t)).getInt("applied"));
            JSONObject kopi = ok(call("GET", "/api/products/barcode/K1", null, t));
            assertEquals("Minuman", kopi.getString("category"));
            assertEquals(200, call("GET", kopi.getString("image_url"), null, null).status);

            catalog = "{\"version\":2,\"products\":[{\"code\":\"K1\",\"name\":\"Kopi\",\"category\":\"Minuman\",\"price\":3500,\"image_url\":\"/files/k1.png\"},"
                + "{\"code\":\"K2\",\"name\":\"Susu\",\"price\":4000,\"status\":\"ended\"},{\"code\":\"K3\",\"name\":\"Teh\",\"price\":2000},{\"code\":\"K4\",\"name\":\"Air\",\"price\":1000}]}";
            JSONArray second = ok(call("GET", "/api/catalog/preview", null, t)).getJSONArray("items");
            assertEquals(3, second.length());
            assertNotNull(byField(second, "key", "price:K1"));
            assertNotNull(byField(second, "key", "discontinued:K2"));
            assertNotNull(byField(second, "key", "new:K4"));
            JSONObject applied = ok(call("POST", "/api/catalog/apply", "{\"keys\":[\"price:K1\",\"discontinued:K2\",\"new:K4\"]}", t));
            assertEquals(3, applied.getInt("applied"));
            assertEquals(3500, ok(call("GET", "/api/products/" + kopi.getLong("id"), null, t)).getLong("price"));
            JSONArray items = ok(call("GET", "/api/products", null, t)).getJSONArray("items");
            assertEquals(null, byField(items, "code", "K2"));
            assertNotNull(byField(items, "code", "K4"));
            assertEquals("2", app.getSetting("catalog_version"));
            assertFalse(ok(call("GET", "/api/badges", null, t)).getBoolean("catalog"));
        } finally {
            server.stop(0);
        }
    }
}
