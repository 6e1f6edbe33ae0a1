package id.sr12.kasir;

import android.app.Application;

import app.routes.AppDatabase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Starts the app's store database and its server on 127.0.0.1:8765 through the app's own holder,
 * and calls the HTTP API as the page does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application context;
    /**
     * The store database for this test; subclasses reach its storage, such as the data directory.
     */
    protected AppDatabase app;

    @Before
    public void startApp() {
        context = RuntimeEnvironment.getApplication();
        // Clearing the holder first means the factory does not find the previous test's database
        // there.
        KasirApplication.database = null;
        app = KasirApplication.databaseFactory.getDatabase(context);
        // Starts the app before any test makes a call.
        app.startSync();
    }

    @After
    public void stopApp() {
        stopServer();
    }

    /** Stops the server the app's holder started, if any, and drops the holder. */
    public static void stopServer() {
        // Both checks matter: the holder may be empty, and a database may be held without a
        // server.
        if (KasirApplication.database != null && KasirApplication.database.server != null) {
            KasirApplication.database.server.stop();
        }
        KasirApplication.database = null;
    }

    /** One HTTP answer: status, content type and body. */
    public static final class Answer {
        public final int status;
        public final String type;
        public final byte[] bytes;

        Answer(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }

        public String text() {
            return new String(bytes, StandardCharsets.UTF_8);
        }

        public JSONObject json() throws Exception {
            // Throws if the body is not a JSON object, such as an empty body.
            return new JSONObject(text());
        }
    }

    public static Answer call(String method, String path, String body, String token) throws IOException {
        // A String body is sent as UTF-8 JSON; a null body sends no body at all.
        return call(method, path, body == null ? null : body.getBytes(StandardCharsets.UTF_8), "application/json", token);
    }

    public static Answer call(String method, String path, byte[] body, String contentType, String token) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8765" + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        if (body != null) {
            // setDoOutput must be set before getOutputStream, and the body is fully written before
            // the response is read.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body);
            }
        }
        int status = c.getResponseCode();
        // For a status of 400 or more, the body is read from the error stream because
        // getInputStream throws there. That stream can be null when there is no body, which leaves
        // an empty byte array.
        InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (in != null) {
            try (InputStream stream = in) {
                stream.transferTo(bytes);
            }
        }
        // getContentType can be null when the server sends no content type.
        return new Answer(status, c.getContentType(), bytes.toByteArray());
    }
}
