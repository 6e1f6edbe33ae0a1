package app.routes;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class LicenceTest extends OwnerSessionTest {
    /** A licence server that refuses everything it is asked. */
    private HttpServer refusingServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            int status = path.endsWith("/coupon") ? 400 : 403;
            byte[] body = ("{\"error\":\"Ditolak: " + path + "\",\"code\":\"REFUSED\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    @Test
    public void licenceAnswersTheServerAndStaysInTrial() throws Exception {
        String token = ownerToken();
        JSONObject licence = expect(200, call("GET", "/api/license", null, token));
        assertEquals("trial", licence.getString("status"));
        long daysLeft = licence.getLong("days_left");

        HttpServer server = refusingServer();
        try {
            app.storage.serverUrl = "http://127.0.0.1:" + server.getAddress().getPort();
            JSONObject refresh = expect(502, call("POST", "/api/license/refresh", null, token));
            assertEquals("Ditolak: /api/device/register", refresh.getString("error"));
            assertEquals("REFUSED", expect(502, call("POST", "/api/license/check", null, token)).getString("code"));
            assertEquals(400, call("POST", "/api/license/coupon", "{}", token).status);
            assertEquals("Ditolak: /api/license/coupon", expect(400, call("POST", "/api/license/coupon", "{\"code\":\"HEMAT\"}", token)).getString("error"));
        } finally {
            server.stop(0);
        }
        licence = expect(200, call("GET", "/api/license", null, token));
        assertEquals("trial", licence.getString("status"));
        assertEquals(daysLeft, licence.getLong("days_left"));

        app.storage.serverUrl = "http://127.0.0.1:9";
        assertEquals("OFFLINE", expect(503, call("POST", "/api/license/refresh", null, token)).getString("code"));
        assertEquals("OFFLINE", expect(503, call("POST", "/api/license/check", null, token)).getString("code"));

        app.saveSetting("trial_end", "1");
        assertEquals("expired", expect(200, call("GET", "/api/license", null, token)).getString("status"));
        assertEquals(402, call("POST", "/api/sales", "{\"method\":\"cash\",\"items\":[]}", token).status);
    }
}
