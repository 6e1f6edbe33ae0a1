package app.routes;

import static org.junit.Assert.assertEquals;

import id.sr12.kasir.AppTestBase;

import org.json.JSONObject;
import org.junit.Before;

/** Shared steps of the core route tests: a store set up through the setup routes, as the page does. */
public abstract class StoreFlowTest extends AppTestBase {
    @Before
    public void pointLicenceServerNowhere() {
        app.storage.serverUrl = "http://127.0.0.1:9";
    }

    /** The answer's JSON, after checking its status. */
    protected JSONObject expect(int status, Answer answer) throws Exception {
        assertEquals(answer.text(), status, answer.status);
        return answer.json();
    }

    /** Store profile, owner "owner"/"rahasia" and an empty store; returns the owner's token. */
    protected String setUpStore() throws Exception {
        expect(200, call("POST", "/api/setup/store", "{\"name\":\"Toko Uji\",\"address\":\"Jl. Uji 1\"}", null));
        expect(200, call("POST", "/api/setup/owner", "{\"name\":\"Budi\",\"username\":\"owner\",\"password\":\"rahasia\"}", null));
        return expect(200, call("POST", "/api/setup/finish", "{\"mode\":\"empty\"}", null)).getString("token");
    }

    protected String login(String username, String password) throws Exception {
        return expect(200, call("POST", "/api/login", "{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}", null)).getString("token");
    }
}
