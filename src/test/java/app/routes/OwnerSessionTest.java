package app.routes;

import static org.junit.Assert.assertEquals;

import id.sr12.kasir.AppTestBase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;

/**
 * Base of the route tests: the maker's server points where nothing listens, and the owner's token
 * comes from the setup flow (store, owner, finish) as the page runs it.
 */
public abstract class OwnerSessionTest extends AppTestBase {

    @Before
    public void pointMakerServerNowhere() {
        app.storage.serverUrl = "http://127.0.0.1:9";
    }

    protected String ownerToken() throws Exception {
        return ownerToken("empty");
    }

    /** The owner's token from a setup finished in that mode. */
    protected String ownerToken(String mode) throws Exception {
        ok(call("POST", "/api/setup/store", "{\"name\":\"Toko Uji\",\"address\":\"Jl. Uji 1\",\"phone\":\"0811\"}", null));
        ok(call("POST", "/api/setup/owner", "{\"name\":\"Pemilik\",\"username\":\"owner\",\"password\":\"rahasia\"}", null));
        return ok(call("POST", "/api/setup/finish", "{\"mode\":\"" + mode + "\"}", null)).getString("token");
    }

    protected static JSONObject ok(Answer answer) throws Exception {
        return expect(200, answer);
    }

    /** The answer's JSON, after checking its status. */
    protected static JSONObject expect(int status, Answer answer) throws Exception {
        assertEquals(answer.text(), status, answer.status);
        return answer.json();
    }

    protected String login(String username, String password) throws Exception {
        return ok(call("POST", "/api/login", "{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}", null)).getString("token");
    }

    protected static void refused(int status, Answer answer) throws Exception {
        assertEquals(answer.text(), status, answer.status);
        assertEquals(false, answer.json().getBoolean("ok"));
    }

    protected static JSONObject byField(JSONArray items, String key, Object value) throws Exception {
        for (int i = 0; i < items.length(); i++) {
            if (String.valueOf(value).equals(String.valueOf(items.getJSONObject(i).opt(key)))) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }
}
