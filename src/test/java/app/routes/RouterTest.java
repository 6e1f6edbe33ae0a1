/*
 * Calls the API over HTTP with no store set up and no token. A route that matches and needs access
 * therefore stops at the setup check with 409 SETUP_REQUIRED. Paths that no route takes get 404,
 * and known paths used with the wrong method get 405. An ApiException thrown by a handler comes
 * back as a JSON error that carries its own status and code.
 */
package app.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import id.sr12.kasir.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;

/** ApiRouter.dispatch as LocalHttpServer calls it, over HTTP. */
public class RouterTest extends AppTestBase {

    /**
     * Checks the shared error shape: the given status (the body text is the failure message), a
     * JSON content type, ok false, the given code and a non-empty error text.
     */
    private static void error(int status, String code, Answer answer) throws Exception {
        assertEquals(answer.text(), status, answer.status);
        assertTrue(answer.type, answer.type.startsWith("application/json"));
        JSONObject json = answer.json();
        assertEquals(false, json.getBoolean("ok"));
        assertEquals(code, json.getString("code"));
        assertTrue(json.getString("error").length() > 0);
    }

    @Test
    public void idRoutesMatchAndOtherPathsOrMethodsAreRefused() throws Exception {
        // A matched ":id" route reaches the access check, which refuses before setup.
        error(409, "SETUP_REQUIRED", call("GET", "/api/products/1", null, null));
        // A trailing slash still matches the :id route, but an extra segment after the id does
        // not.
        error(409, "SETUP_REQUIRED", call("GET", "/api/products/1/", null, null));
        error(404, "NOT_FOUND", call("GET", "/api/products/1/x", null, null));
        error(404, "NOT_FOUND", call("GET", "/api/nowhere", null, null));
        // These paths exist, but only for GET, so POST and PUT get 405 rather than 404.
        error(405, "METHOD_NOT_ALLOWED", call("POST", "/api/products/1", "{}", null));
        error(405, "METHOD_NOT_ALLOWED", call("PUT", "/api/app", "{}", null));
        // GET /api/app answers 200 even before setup and without a token.
        assertEquals(200, call("GET", "/api/app", null, null).status);
    }

    @Test
    public void anApiExceptionBecomesItsJsonErrorWithItsStatus() throws Exception {
        Answer answer = call("POST", "/api/setup/store", "{\"name\":\"  \"}", null);
        error(400, "BAD_REQUEST", answer);
        assertEquals("Nama toko wajib diisi", answer.json().getString("error"));
    }
}
