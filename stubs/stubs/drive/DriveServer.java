// Stand-in for Google Drive (REST API v3): a small server on this machine that keeps uploaded files, lists them, serves them back and answers the account's e-mail.
package stubs.drive;

import fi.iki.elonen.NanoHTTPD;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One account's Drive: POST /upload/drive/v3/files?uploadType=multipart (metadata part, then the
 * content part), GET /drive/v3/files (q "name contains '...'", newest first), GET
 * /drive/v3/files/{id}?alt=media and GET /drive/v3/about (user.emailAddress). Every request needs a
 * bearer token. Point the app at it with DriveBackup.driveUrl = "http://127.0.0.1:" + port.
 */
public final class DriveServer extends NanoHTTPD {
    private static final String JSON = "application/json; charset=UTF-8";

    private final String email;
    // Kept in upload order: id -> {name, createdTime, content}.
    private final Map<String, Object[]> files = new LinkedHashMap<>();
    private int nextId = 1;

    public DriveServer(int port, String email) {
        super("127.0.0.1", port);
        this.email = email;
    }

    /** The names of the kept files, in upload order. */
    public synchronized List<String> fileNames() {
        List<String> names = new ArrayList<>();
        for (Object[] file : files.values()) {
            names.add((String) file[0]);
        }
        return names;
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            String auth = session.getHeaders().get("authorization");
            // Any non-empty bearer token is accepted here, whereas real Drive checks the token and
            // answers 401 for one it does not recognise.
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
                return error(Response.Status.UNAUTHORIZED, "Request is missing required authentication credential.");
            }
            String path = session.getUri();
            Method method = session.getMethod();
            if (method == Method.POST && path.equals("/upload/drive/v3/files")) {
                return upload(session);
            }
            if (method == Method.GET && path.equals("/drive/v3/about")) {
                // Query parameters are ignored and only the e-mail is returned, whereas real
                // Drive's about endpoint needs a fields parameter and refuses the call without
                // one.
                return json(new JSONObject().put("user", new JSONObject().put("emailAddress", email)));
            }
            if (method == Method.GET && path.equals("/drive/v3/files")) {
                return list(session.getParms().get("q"));
            }
            if (method == Method.GET && path.startsWith("/drive/v3/files/")) {
                return download(path.substring("/drive/v3/files/".length()));
            }
            return error(Response.Status.NOT_FOUND, "Not Found");
        } catch (Exception e) {
            return error(Response.Status.BAD_REQUEST, String.valueOf(e.getMessage()));
        }
    }

    // multipart/related: the first part is the file's metadata (JSON), the second its content.
    private Response upload(IHTTPSession session) throws Exception {
        Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(String.valueOf(session.getHeaders().get("content-type")));
        if (!m.find()) {
            return error(Response.Status.BAD_REQUEST, "Multipart upload needs a boundary");
        }
        byte[] body = readBody(session);
        byte[] delimiter = ("--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        List<byte[]> parts = new ArrayList<>();
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int next = indexOf(body, ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1), start);
            if (next < 0) {
                break;
            }
            // Each part: headers, a blank line, then its bytes.
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) {
                return error(Response.Status.BAD_REQUEST, "Malformed multipart body");
            }
            parts.add(Arrays.copyOfRange(body, headEnd + 4, next));
            at = next + 2;
        }
        if (parts.size() != 2) {
            return error(Response.Status.BAD_REQUEST, "Multipart upload needs metadata and media");
        }
        JSONObject metadata = new JSONObject(new String(parts.get(0), StandardCharsets.UTF_8));
        String id;
        String created = Instant.now().toString();
        synchronized (this) {
            id = "drive-" + nextId++;
            files.put(id, new Object[]{metadata.optString("name", "Untitled"), created, parts.get(1)});
        }
        return json(describe(id, files.get(id)));
    }

    private synchronized Response list(String q) throws Exception {
        String contains = null;
        if (q != null) {
            // Only a name contains term is read, as a plain substring test, and any other term or
            // orderBy is ignored; real Drive applies the whole query and matches name contains by
            // prefix.
            Matcher m = Pattern.compile("name contains '([^']*)'").matcher(q);
            if (m.find()) {
                contains = m.group(1);
            }
        }
        List<String> ids = new ArrayList<>(files.keySet());
        JSONArray list = new JSONArray();
        // Newest first.
        for (int i = ids.size() - 1; i >= 0; i--) {
            Object[] file = files.get(ids.get(i));
            if (contains == null || ((String) file[0]).contains(contains)) {
                list.put(describe(ids.get(i), file));
            }
        }
        return json(new JSONObject().put("files", list));
    }

    // The app only downloads a file's content (alt=media).
    private synchronized Response download(String id) throws Exception {
        Object[] file = files.get(id);
        if (file == null) {
            return error(Response.Status.NOT_FOUND, "File not found: " + id + ".");
        }
        byte[] content = (byte[]) file[2];
        // The content is returned whatever alt says and is always typed application/json, whereas
        // real Drive gives metadata without alt=media and serves media with the file's own type.
        return newFixedLengthResponse(Response.Status.OK, "application/json", new java.io.ByteArrayInputStream(content), content.length);
    }

    // Drive gives the size as a decimal string.
    private static JSONObject describe(String id, Object[] file) throws Exception {
        // Here createdTime and size always appear, whereas real Drive returns them only when the
        // fields parameter asks for them.
        return new JSONObject().put("id", id).put("name", file[0]).put("createdTime", file[1]).put("size", String.valueOf(((byte[]) file[2]).length));
    }

    private static Response json(JSONObject body) {
        return newFixedLengthResponse(Response.Status.OK, JSON, body.toString());
    }

    // Drive's errors are {"error": {"code", "message"}}.
    private static Response error(Response.Status status, String message) {
        String body;
        try {
            body = new JSONObject().put("error", new JSONObject().put("code", status.getRequestStatus()).put("message", message)).toString();
        } catch (Exception e) {
            body = "{}";
        }
        return newFixedLengthResponse(status, JSON, body);
    }

    private static byte[] readBody(IHTTPSession session) throws Exception {
        String length = session.getHeaders().get("content-length");
        long remaining = length != null ? Long.parseLong(length.trim()) : 0L;
        InputStream in = session.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (remaining > 0) {
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining));
            if (read < 0) {
                break;
            }
            out.write(buffer, 0, read);
            remaining -= read;
        }
        return out.toByteArray();
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
