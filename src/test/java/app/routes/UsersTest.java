/*
 * Runs the user routes over HTTP as the owner. It creates a second user, checks which settings
 * that user may change or see, and resets and changes its password. It then deactivates the user
 * and checks that its session and login stop working. Finally it reads the activity log for the
 * actions these steps record.
 */
package app.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class UsersTest extends OwnerSessionTest {
    @Test
    public void cashierIsMadeLimitedResetAndDeactivated() throws Exception {
        String owner = ownerToken();
        // A username the owner already has and a two-letter password are both refused with 400.
        assertEquals(400, call("POST", "/api/users", "{\"name\":\"Kasir\",\"username\":\"owner\",\"password\":\"kasir1\"}", owner).status);
        assertEquals(400, call("POST", "/api/users", "{\"name\":\"Kasir\",\"username\":\"kasir\",\"password\":\"ab\"}", owner).status);
        long id = expect(200, call("POST", "/api/users", "{\"name\":\"Kasir\",\"username\":\"kasir\",\"password\":\"kasir1\"}", owner))
                .getJSONObject("user").getLong("id");
        JSONArray users = expect(200, call("GET", "/api/users", null, owner)).getJSONArray("items");
        assertEquals(2, users.length());
        // The new user is listed second, with role admin.
        assertEquals("admin", users.getJSONObject(1).getString("role"));

        String cashier = login("kasir", "kasir1");
        // The new user gets 403 on the user list and on drive_auto but may set printer_name. The
        // settings it reads leave drive_auto out.
        assertEquals(403, call("GET", "/api/users", null, cashier).status);
        assertEquals(403, call("PUT", "/api/settings", "{\"drive_auto\":\"1\"}", cashier).status);
        expect(200, call("PUT", "/api/settings", "{\"printer_name\":\"RPP02\"}", cashier));
        assertTrue(!expect(200, call("GET", "/api/settings", null, cashier)).has("drive_auto"));

        // The owner sets a new password; the user then changes it again using that one as the old
        // password.
        expect(200, call("POST", "/api/users/" + id + "/reset-password", "{\"password\":\"kasir2\"}", owner));
        String cashier2 = login("kasir", "kasir2");
        expect(200, call("PUT", "/api/me/password", "{\"old_password\":\"kasir2\",\"new_password\":\"kasir3\"}", cashier2));
        login("kasir", "kasir3");

        // Setting active to false ends the user's open session with 401 and blocks new logins; the
        // list then shows active as 0.
        expect(200, call("PUT", "/api/users/" + id, "{\"name\":\"Kasir Satu\",\"active\":false}", owner));
        assertEquals(401, call("GET", "/api/settings", null, cashier2).status);
        assertEquals(401, call("POST", "/api/login", "{\"username\":\"kasir\",\"password\":\"kasir3\"}", null).status);
        JSONObject renamed = expect(200, call("GET", "/api/users", null, owner)).getJSONArray("items").getJSONObject(1);
        assertEquals("Kasir Satu", renamed.getString("name"));
        assertEquals(0, renamed.getInt("active"));

        // The log is checked as JSON text, so each action must appear as an exact "action":"…"
        // pair.
        String log = expect(200, call("GET", "/api/activity", null, owner)).getJSONArray("items").toString();
        for (String action : new String[] {"setup", "pengguna", "pengaturan", "password", "login"}) {
            assertTrue(action, log.contains("\"action\":\"" + action + "\""));
        }
    }
}
