/*
 * Checks the static side of the server over HTTP without any setup: the HTML page at the root and
 * at a client route, the favicon and the web manifest. Missing files come back as JSON 404
 * answers. A separate raw request checks that the manifest is sent gzip-encoded when the client
 * accepts gzip.
 */
package app.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import id.sr12.kasir.AppTestBase;

import org.junit.Test;

import java.net.HttpURLConnection;
import java.net.URL;

/** Web serving (job 2): the page, its client routes, the favicon, the web manifest, 404s and gzip. */
public class WebServingTest extends AppTestBase {

    @Test
    public void pageFaviconManifestAndMissingFiles() throws Exception {
        Answer page = call("GET", "/", null, null);
        assertEquals(200, page.status);
        assertTrue(page.type.startsWith("text/html"));
        assertTrue(page.text().contains("<title>Kasir12</title>"));
        // A client route such as /produk returns the same page as the root.
        assertEquals(page.text(), call("GET", "/produk", null, null).text());

        Answer favicon = call("GET", "/favicon.ico", null, null);
        assertEquals(200, favicon.status);
        assertEquals("image/png", favicon.type);
        assertEquals(0x89, favicon.bytes[0] & 0xFF);

        Answer manifest = call("GET", "/manifest.json", null, null);
        assertEquals(200, manifest.status);
        assertEquals("Kasir12", manifest.json().getString("name"));
        assertEquals("/", manifest.json().getString("start_url"));

        // Missing files under /web, under /img and at the top level all get a JSON 404 with ok
        // false.
        for (String missing : new String[] {"/web/none.js", "/img/none.png", "/x.js"}) {
            Answer answer = call("GET", missing, null, null);
            assertEquals(missing, 404, answer.status);
            assertEquals(false, answer.json().getBoolean("ok"));
        }

        // A raw connection is used because call never sends Accept-Encoding. Only the header is
        // checked, and the stream is closed to end the exchange.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765/manifest.json").openConnection();
        c.setRequestProperty("Accept-Encoding", "gzip");
        assertEquals(200, c.getResponseCode());
        assertEquals("gzip", c.getHeaderField("Content-Encoding"));
        c.getInputStream().close();
    }
}
