/*
 * Exercises the licence and billing routes against an unreachable licence server, where the base
 * class points it, and then against a local MakerServer. The first test also shows that an expired
 * trial blocks sales with 402. The second shows that failed licence calls leave the trial and its
 * day count as they were.
 */
package app.routes;

import static org.junit.Assert.assertEquals;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONObject;
import org.junit.Test;

import stubs.server.MakerServer;

public class LicenseRoutesTest extends OwnerSessionTest {

    @Test
    public void madeUpKeyIsRefusedOfflineServerAnswers503AndEndedTrialRefusesSales() throws Exception {
        String t = ownerToken();
        // A made-up key is refused with 400, the code in the body is the one kept in the
        // license_key_error setting, and the status stays trial.
        Answer key = call("POST", "/api/license/key", "{\"key\":\"ABCD-1234\"}", t);
        assertEquals(key.text(), 400, key.status);
        assertEquals(key.json().getString("code"), app.getSetting("license_key_error"));
        assertEquals("trial", app.scheduler.getLicenseStatus());
        // Each route that needs the licence server answers 503 with code OFFLINE while nothing
        // listens there.
        for (String path : new String[] {"/api/license/channels", "/api/license/manual-info", "/api/license/invoice/INV-1", "/api/catalog/preview"}) {
            Answer offline = call("GET", path, null, t);
            assertEquals(path + " " + offline.text(), 503, offline.status);
            assertEquals("OFFLINE", offline.json().getString("code"));
        }
        assertEquals(503, call("POST", "/api/license/invoice", "{}", t).status);
        assertEquals(503, call("POST", "/api/license/manual-request", "{\"name\":\"Pemilik\"}", t).status);
        assertEquals("OFFLINE", expect(503, call("POST", "/api/license/refresh", null, t)).getString("code"));
        assertEquals("OFFLINE", expect(503, call("POST", "/api/license/check", null, t)).getString("code"));

        // Setting trial_end to "1" is enough for the licence route to report expired, after which
        // even a sale with an empty item list is refused with 402.
        app.saveSetting("trial_end", "1");
        assertEquals("expired", ok(call("GET", "/api/license", null, t)).getString("status"));
        assertEquals(402, call("POST", "/api/sales", "{\"method\":\"cash\",\"items\":[]}", t).status);
    }

    @Test
    public void licenceAndBillingRoutesAnswerWhatTheMakersServerSaid() throws Exception {
        String t = ownerToken();
        JSONObject licence = ok(call("GET", "/api/license", null, t));
        assertEquals("trial", licence.getString("status"));
        // Port 0 lets the server take any free port, which url() then reports; stopping it in the
        // finally block keeps the listener from outliving the test.
        MakerServer maker = new MakerServer(0, null);
        maker.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        try {
            app.storage.serverUrl = maker.url();
            // The stand-in refuses every licence with 403, which the app answers as 502.
            assertEquals("Server lisensi menolak perangkat ini", expect(502, call("POST", "/api/license/refresh", null, t)).getString("error"));
            assertEquals("LICENSE_NOT_FOUND", expect(502, call("POST", "/api/license/check", null, t)).getString("code"));
            // A coupon body without a code and an unknown code are both refused with 400.
            assertEquals(400, call("POST", "/api/license/coupon", "{}", t).status);
            assertEquals("Kupon tidak berlaku", expect(400, call("POST", "/api/license/coupon", "{\"code\":\"HEMAT\"}", t)).getString("error"));
            String no = ok(call("POST", "/api/license/invoice", "{\"channel\":\"qris\"}", t)).getString("no");
            assertEquals("unpaid", ok(call("GET", "/api/license/invoice/" + no, null, t)).getString("status"));
            assertEquals(2, ok(call("GET", "/api/license/channels", null, t)).getJSONArray("items").length());
            ok(call("GET", "/api/license/manual-info", null, t));
            // The manual request is recorded in the manual_request_no and manual_request_status
            // settings, and a number other than its own answers 404.
            JSONObject request = ok(call("POST", "/api/license/manual-request", "{}", t));
            assertEquals(request.getString("no"), app.getSetting("manual_request_no"));
            assertEquals("waiting", app.getSetting("manual_request_status"));
            assertEquals("waiting", ok(call("GET", "/api/license/manual-request/" + request.getString("no"), null, t)).getString("status"));
            assertEquals(404, call("GET", "/api/license/manual-request/MR-9999", null, t).status);
        } finally {
            maker.stop();
        }
        JSONObject after = ok(call("GET", "/api/license", null, t));
        assertEquals("trial", after.getString("status"));
        assertEquals(licence.getLong("days_left"), after.getLong("days_left"));
    }
}
