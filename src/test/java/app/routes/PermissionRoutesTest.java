/*
 * Checks that the owner can read and change permissions and reset a user's password through HTTP,
 * using the stored hash and the activity log as evidence.
 */
package app.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.core.DbMapUtils;

import org.json.JSONObject;
import org.junit.Test;

public class PermissionRoutesTest extends OwnerSessionTest {

    @Test
    public void permissionsAreReadAndSetAndPasswordsReset() throws Exception {
        String t = ownerToken();
        assertTrue(byField(ok(call("GET", "/api/permissions", null, t)).getJSONArray("items"), "code", "sale").getBoolean("allowed"));
        // The PUT body maps permission codes to flags and the reply carries the full updated list;
        // an unknown code, as in the next request, is refused with 400.
        JSONObject products = byField(ok(call("PUT", "/api/permissions", "{\"products\":true,\"sale\":false}", t)).getJSONArray("items"), "code", "products");
        assertTrue(products.getBoolean("allowed"));
        assertFalse(byField(ok(call("GET", "/api/permissions", null, t)).getJSONArray("items"), "code", "sale").getBoolean("allowed"));
        refused(400, call("PUT", "/api/permissions", "{\"nope\":true}", t));

        long owner = DbMapUtils.queryLong(app.database, "SELECT id FROM users WHERE username='owner'");
        // A three-character password is refused and an eight-character one accepted, and an
        // unknown user id answers 404.
        refused(400, call("POST", "/api/users/" + owner + "/reset-password", "{\"password\":\"abc\"}", t));
        refused(404, call("POST", "/api/users/999/reset-password", "{\"password\":\"abcd1234\"}", t));
        ok(call("POST", "/api/users/" + owner + "/reset-password", "{\"password\":\"abcd1234\"}", t));
        // The new hash is read straight from the users table and checked with PinHasher, so the
        // route must store it in a form PinHasher verifies.
        String hash = DbMapUtils.queryRow(app.database, "SELECT pass_hash FROM users WHERE id=?", owner).get("pass_hash").toString();
        assertTrue(PinHasher.verifyPin("abcd1234", hash));
        assertNotNull(byField(ok(call("GET", "/api/activity", null, t)).getJSONArray("items"), "detail", "Reset password owner"));
    }
}
