// Stand-in for the maker's server (licence, billing, central catalog): refuses every licence, leaves every bill unpaid, serves a catalog file.
package stubs.server;

import app.core.MimeTypes;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The maker's server as the app calls it (LicenseManager, StoreService), on 127.0.0.1:
 * <ul>
 * <li>Licence: POST /api/device/register, POST /api/license/check and GET /api/public-key answer a
 * refusal (403 with "error" and "code"), so no key, trial date or status ever comes from here.</li>
 * <li>Billing: POST /api/license/invoice makes an invoice (its "no") that stays unpaid, GET
 * /api/license/invoice/:no shows it; GET /api/license/channels lists payment channels; GET
 * /api/license/manual-info tells how to pay by hand; POST /api/license/manual-request makes a
 * request that stays waiting, GET /api/license/manual-request/:no shows it; POST
 * /api/license/coupon refuses every coupon (400).</li>
 * <li>Catalog: GET /api/catalog answers the catalog file given at the start (404 NO_CATALOG without
 * one); each product's image_url (a path here, or a full URL whose path is used) is served from the
 * file of the same name in the folder "images" beside the catalog file.</li>
 * </ul>
 * Each request is logged on standard output.
 */
public final class MakerServer extends NanoHTTPD {
    private final File catalogFile;
    private final Map<String, JSONObject> invoices = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> manualRequests = new ConcurrentHashMap<>();
    private final AtomicInteger invoiceCount = new AtomicInteger();
    private final AtomicInteger requestCount = new AtomicInteger();

    /** port 0 takes a free port; catalogFile may be null (no catalog). */
    public MakerServer(int port, File catalogFile) {
        super("127.0.0.1", port);
        this.catalogFile = catalogFile;
    }

    /** The address to give the app as its server_url (after start). */
    public String url() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    @Override
    public Response serve(IHTTPSession session) {
        Response response;
        try {
            response = answer(session);
        } catch (Exception e) {
            response = error(Response.Status.INTERNAL_ERROR, "Kesalahan server: " + e, "SERVER_ERROR");
        }
        System.out.println("maker's server stand-in: " + session.getMethod() + " " + session.getUri()
            + " -> " + response.getStatus().getRequestStatus());
        return response;
    }

    private Response answer(IHTTPSession session) throws Exception {
        String uri = session.getUri();
        boolean post = session.getMethod() == Method.POST;
        JSONObject body = post ? readBody(session) : new JSONObject();
        if (post && uri.equals("/api/device/register")) {
            return error(Response.Status.FORBIDDEN, "Server lisensi menolak perangkat ini", "DEVICE_REFUSED");
        }
        if (post && uri.equals("/api/license/check")) {
            return error(Response.Status.FORBIDDEN, "Tidak ada lisensi untuk perangkat ini", "LICENSE_NOT_FOUND");
        }
        if (!post && uri.equals("/api/public-key")) {
            return error(Response.Status.FORBIDDEN, "Kunci publik tidak diberikan", "REFUSED");
        }
        if (post && uri.equals("/api/license/coupon")) {
            return error(Response.Status.BAD_REQUEST, "Kupon tidak berlaku", "COUPON_INVALID");
        }
        if (post && uri.equals("/api/license/invoice")) {
            JSONObject invoice = new JSONObject()
                .put("no", "INV-" + String.format(Locale.ROOT, "%04d", invoiceCount.incrementAndGet()))
                .put("status", "unpaid")
                .put("paid", false)
                .put("device_code", body.opt("device_code"))
                .put("channel", body.opt("channel"))
                .put("created_at", System.currentTimeMillis());
            invoices.put(invoice.getString("no"), invoice);
            return json(Response.Status.OK, invoice);
        }
        if (!post && uri.startsWith("/api/license/invoice/")) {
            JSONObject invoice = invoices.get(uri.substring("/api/license/invoice/".length()));
            return invoice != null ? json(Response.Status.OK, invoice) : error(Response.Status.NOT_FOUND, "Invoice tidak ditemukan", "NOT_FOUND");
        }
        if (!post && uri.equals("/api/license/channels")) {
            return json(Response.Status.OK, new JSONObject().put("items", new JSONArray()
                .put(new JSONObject().put("code", "transfer").put("name", "Transfer bank"))
                .put(new JSONObject().put("code", "qris").put("name", "QRIS"))));
        }
        if (!post && uri.equals("/api/license/manual-info")) {
            return json(Response.Status.OK, new JSONObject()
                .put("note", "Kirim permintaan aktivasi manual; permintaan menunggu verifikasi pembayaran."));
        }
        if (post && uri.equals("/api/license/manual-request")) {
            JSONObject request = new JSONObject()
                .put("no", "MR-" + String.format(Locale.ROOT, "%04d", requestCount.incrementAndGet()))
                .put("status", "waiting")
                .put("device_code", body.opt("device_code"))
                .put("created_at", System.currentTimeMillis());
            manualRequests.put(request.getString("no"), request);
            return json(Response.Status.OK, request);
        }
        if (!post && uri.startsWith("/api/license/manual-request/")) {
            JSONObject request = manualRequests.get(uri.substring("/api/license/manual-request/".length()));
            return request != null ? json(Response.Status.OK, request) : error(Response.Status.NOT_FOUND, "Permintaan tidak ditemukan", "NOT_FOUND");
        }
        if (!post && uri.equals("/api/catalog")) {
            if (catalogFile == null || !catalogFile.isFile()) {
                return error(Response.Status.NOT_FOUND, "Belum ada katalog pusat", "NO_CATALOG");
            }
            return newFixedLengthResponse(Response.Status.OK, "application/json; charset=utf-8",
                new String(Files.readAllBytes(catalogFile.toPath()), StandardCharsets.UTF_8));
        }
        if (!post) {
            File image = catalogImage(uri);
            if (image != null) {
                byte[] bytes = Files.readAllBytes(image.toPath());
                return newFixedLengthResponse(Response.Status.OK, MimeTypes.forPath(image.getName()), new ByteArrayInputStream(bytes), bytes.length);
            }
        }
        return error(Response.Status.NOT_FOUND, "Tidak ditemukan", "NOT_FOUND");
    }

    /** The image file for a path that the catalog file names as a product's image_url, or null. */
    private File catalogImage(String uri) throws IOException {
        if (catalogFile == null || !catalogFile.isFile()) {
            return null;
        }
        JSONArray products;
        try {
            products = new JSONObject(new String(Files.readAllBytes(catalogFile.toPath()), StandardCharsets.UTF_8)).optJSONArray("products");
        } catch (JSONException e) {
            return null;
        }
        for (int i = 0; products != null && i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            String imageUrl = product == null ? "" : product.optString("image_url", "").trim();
            String path = imageUrl;
            if (!imageUrl.startsWith("/")) {
                try {
                    path = new URL(imageUrl).getPath();
                } catch (IOException e) {
                    continue;
                }
            }
            if (!path.isEmpty() && path.equals(uri)) {
                File image = new File(new File(catalogFile.getAbsoluteFile().getParentFile(), "images"), path.substring(path.lastIndexOf('/') + 1));
                return image.isFile() ? image : null;
            }
        }
        return null;
    }

    /** The request's JSON body; an empty object when it has none or it is not JSON. */
    private static JSONObject readBody(IHTTPSession session) throws IOException, ResponseException {
        Map<String, String> files = new HashMap<>();
        session.parseBody(files);
        String text = files.get("postData");
        try {
            return text == null || text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static Response json(Response.Status status, JSONObject body) {
        return newFixedLengthResponse(status, "application/json; charset=utf-8", body.toString());
    }

    private static Response error(Response.Status status, String message, String code) {
        try {
            return json(status, new JSONObject().put("error", message).put("code", code));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
