/*
 * Walks the sign-in routes over HTTP. Before setup the app info reports setup_done false and a
 * trial license, and after ownerToken it shows the store as Toko Uji. Logins, password changes and
 * logouts are each checked by the status of the next call. A second test runs the demo store,
 * which signs in without setup, and then ends it, returning the app to the setup-required state.
 */
package app.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class SignInTest extends OwnerSessionTest {
    @Test
    public void setupLoginPasswordAndLogout() throws Exception {
        JSONObject before = expect(200, call("GET", "/api/app", null, null));
        assertFalse(before.getBoolean("setup_done"));
        assertEquals("trial", before.getJSONObject("license").getString("status"));
        ownerToken();
        JSONObject after = expect(200, call("GET", "/api/app", null, null));
        assertTrue(after.getBoolean("setup_done"));
        assertEquals("Toko Uji", after.getJSONObject("store").getString("name"));

        // A wrong password and an unknown user both get the same 401.
        assertEquals(401, call("POST", "/api/login", "{\"username\":\"owner\",\"password\":\"salah\"}", null).status);
        assertEquals(401, call("POST", "/api/login", "{\"username\":\"nobody\",\"password\":\"rahasia\"}", null).status);
        JSONObject login = expect(200, call("POST", "/api/login", "{\"username\":\"owner\",\"password\":\"rahasia\"}", null));
        String token = login.getString("token");
        assertEquals("owner", login.getJSONObject("user").getString("role"));
        assertEquals("owner", expect(200, call("GET", "/api/app", null, token)).getJSONObject("user").getString("username"));

        // A wrong old password and a too-short new one are both refused with 400; after a good
        // change, the old password no longer logs in.
        assertEquals(400, call("PUT", "/api/me/password", "{\"old_password\":\"salah\",\"new_password\":\"baru123\"}", token).status);
        assertEquals(400, call("PUT", "/api/me/password", "{\"old_password\":\"rahasia\",\"new_password\":\"ab\"}", token).status);
        expect(200, call("PUT", "/api/me/password", "{\"old_password\":\"rahasia\",\"new_password\":\"baru123\"}", token));
        assertEquals(401, call("POST", "/api/login", "{\"username\":\"owner\",\"password\":\"rahasia\"}", null).status);
        String second = login("owner", "baru123");

        // Logout ends only the token it was called with; the session from the second login still
        // works.
        expect(200, call("POST", "/api/logout", null, token));
        assertEquals(401, call("GET", "/api/settings", null, token).status);
        expect(200, call("GET", "/api/settings", null, second));
    }

    @Test
    public void demoStoreSignsInAndEnds() throws Exception {
        // The demo route needs no prior setup and hands back a token.
        JSONObject demo = expect(200, call("POST", "/api/setup/demo", null, null));
        assertTrue(demo.getBoolean("demo"));
        String token = demo.getString("token");
        assertTrue(expect(200, call("GET", "/api/app", null, token)).getBoolean("setup_done"));
        // Ending the demo reports setup_done false, so the same token then gets 409 on settings.
        assertFalse(expect(200, call("POST", "/api/demo/selesai", null, token)).getBoolean("setup_done"));
        assertEquals(409, call("GET", "/api/settings", null, token).status);
    }
}
