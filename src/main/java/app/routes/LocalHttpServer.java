/*
 * Embedded HTTP server on port 8765 that routes each request by URI. /api paths become an
 * ApiRequest with normalized headers, capped body and first-value parameters, and go through
 * ApiRouter. /web and /img serve bundled or stored files, and other extensionless GET paths get
 * the index page so in-page routes still load. Every thrown error is turned into an HttpResponse
 * from HttpResponse.FACTORY.error and then into a NanoHTTPD response by toNanoResponse. Requests
 * from non-loopback clients also mark remote access and may start ServerService, throttled through
 * lastServiceCheck across request threads.
 */
package app.routes;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import kotlin.io.CloseableKt;
import app.core.DecimalRounding;
import app.core.MimeTypes;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import fi.iki.elonen.NanoHTTPD;

import id.sr12.kasir.ServerService;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class LocalHttpServer extends NanoHTTPD {
    public final AppDatabase app;
    /**
     * Volatile because serve can run on several request threads at once; it only throttles service
     * checks.
     */
    public volatile long lastServiceCheck = 0;

    public LocalHttpServer(AppDatabase app) {
        // A null hostname makes NanoHTTPD bind to all interfaces, so other devices on the network
        // can reach port 8765.
        super(null, 8765);
        this.app = app;
    }

    /**
     * Shared 404 for unknown pages, unsafe paths and missing resources or images.
     */
    public static NanoHTTPD.Response notFoundResponse() {
        return toNanoResponse(HttpResponse.FACTORY.error(
                "Halaman tidak ditemukan",
                "NOT_FOUND",
                404
        ));
    }

    /**
     * Resolves the path from the classpath root by prefixing "/", reads it fully into memory, and
     * returns null rather than throwing when the resource does not exist.
     */
    public static byte[] loadResource(String path) throws IOException {
        InputStream is = LocalHttpServer.class.getResourceAsStream("/" + path);
        if (is == null) return null;
        byte[] data;
        try {
            data = DecimalRounding.readBytesLimited(is, Integer.MAX_VALUE);
        } catch (Throwable error) {
            // On a read failure the stream is closed with the read error kept as the primary
            // exception and then rethrown; on success it is closed normally below.
            CloseableKt.closeFinally(is, error);
            throw error;
        }
        is.close();
        return data;
    }

    /**
     * Rejects empty paths, any ".." anywhere (so "a/../b" and even "a..b" fail), backslashes and a
     * leading slash, keeping lookups under the prefix the caller adds.
     */
    public static boolean isSafePath(String p) {
        return !p.isEmpty() && !StringsKt.contains(p, "..", false) && !StringsKt.contains(p, '\\', false) && !StringsKt.startsWith(p, "/", false);
    }

    public static NanoHTTPD.Response toNanoResponse(HttpResponse r) {
        int code = r.statusCode;
        // lookup returns null for codes outside NanoHTTPD's Status enum; those get an HttpStatus
        // with a reason from the list below, and an unlisted code N is described as "N Status".
        NanoHTTPD.Response.IStatus st = NanoHTTPD.Response.Status.lookup(code);
        if (st == null) {
            String reason;
            if (code == 402) {
                reason = "Payment Required";
            } else if (code == 413) {
                reason = "Payload Too Large";
            } else if (code == 422) {
                reason = "Unprocessable Entity";
            } else if (code == 429) {
                reason = "Too Many Requests";
            } else if (code == 502) {
                reason = "Bad Gateway";
            } else {
                reason = code == 503 ? "Service Unavailable" : "Status";
            }
            st = new HttpStatus(reason, code);
        }
        // The body is sent with its exact length from the byte array, and the value in r.message
        // fills NanoHTTPD's MIME-type argument.
        NanoHTTPD.Response response = NanoHTTPD.newFixedLengthResponse(st, r.message, new ByteArrayInputStream(r.data), (long) r.data.length);

        // Headers set on the HttpResponse are copied onto the NanoHTTPD response one by one.
        for (java.util.Map.Entry<String, String> e : r.headers.entrySet()) {
            response.addHeader((String) e.getKey(), (String) e.getValue());
        }
        return response;
    }

    /**
     * Serves files from the bundled web/ resource folder with public caching for 300 seconds (five
     * minutes); unsafe or missing paths give the 404 response.
     */
    public static NanoHTTPD.Response serveWebFile(String path) throws IOException {
        if (!isSafePath(path)) {
            return notFoundResponse();
        } else {
            byte[] data = loadResource("web/" + path);
            if (data == null) {
                return notFoundResponse();
            } else {
                String mime = MimeTypes.forPath(path);
                NanoHTTPD.Response response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, mime, new ByteArrayInputStream(data), (long) data.length);
                response.addHeader("Cache-Control", "public, max-age=300");
                return response;
            }
        }
    }

    /**
     * Header names are lower-cased with Locale.ROOT so lookups such as content-length work
     * whatever case the client sent; names differing only in case collapse, with the later one
     * kept.
     */
    public final NanoHTTPD.Response serveApi(IHTTPSession session, String path) throws IOException {
        Map<String, String> headers = new HashMap();
        Map<String, String> rawHeaders = session.getHeaders();
        if (rawHeaders != null) {
            for (java.util.Map.Entry<String, String> e : rawHeaders.entrySet()) {
                String key = (String) e.getKey();
                String value = (String) e.getValue();
                String lowerKey = key.toLowerCase(Locale.ROOT);
                headers.put(lowerKey, value);
            }
        }

        NanoHTTPD.Method method = session.getMethod();
        String methodStr = method != null ? method.name() : "GET";
        // Body cap is 64 MiB (67108864 bytes) for paths starting with /restore and 12 MiB
        // (12582912 bytes) for everything else.
        int maxBytes = StringsKt.startsWith(path, "/restore", false) ? 67108864 : 12582912;
        InputStream is = session.getInputStream();
        String clHeader = (String) headers.get("content-length");
        Long parsedLength = clHeader != null ? StringsKt.toLongOrNull(StringsKt.trim(clHeader).toString()) : null;
        // A missing, blank or non-numeric Content-Length counts as 0, so nothing is read from the
        // stream and the body is empty.
        long len = parsedLength != null ? parsedLength : 0L;
        byte[] body;
        if (len > 0L) {
            // Oversized declared lengths fail before any allocation, with the cap shown in whole
            // megabytes, e.g. 12582912 / 1024 / 1024 = 12; this throw is outside dispatch's try,
            // so serve's ApiException handler produces the 413.
            if (len > (long) maxBytes) {
                throw new ApiException(
                        ConfigUtils.appendMiddle("Data terlalu besar (maks ", " MB)", maxBytes / 1024 / 1024),
                        "TOO_LARGE",
                        413
                );
            }

            body = new byte[(int) len];
            int read = 0;

            // A single read may return fewer bytes than asked, so reading loops until the declared
            // length is filled or the stream ends with -1.
            while (read < body.length) {
                int cnt = is.read(body, read, (int) ((long) body.length - (long) read));
                if (cnt < 0) {
                    break;
                }
                read += cnt;
            }

            // When the client sends fewer bytes than declared, the array is trimmed to what
            // arrived, e.g. declared 100 but 60 received gives a 60-byte body.
            if (read != body.length) {
                body = Arrays.copyOf(body, read);
            }
        } else {
            body = new byte[0];
        }

        Map<String, List<String>> rawParams = session.getParameters();
        Map<String, String> params = new HashMap();
        if (rawParams != null) {
            for (java.util.Map.Entry<String, List<String>> e : rawParams.entrySet()) {
                String key = (String) e.getKey();
                List<String> list = (List) e.getValue();
                // Only the first value of each parameter is kept; names with an empty value list
                // are dropped.
                if (!list.isEmpty()) {
                    params.put(key, list.get(0));
                }
            }
        }

        // A bare /api arrives here as "" after prefix removal and is routed as "/".
        String routePath = path.isEmpty() ? "/" : path;
        var remote = session.getRemoteIpAddress();
        String clientIp = remote != null ? remote : "";
        ApiRequest req = new ApiRequest(methodStr, routePath, params, headers, body, clientIp);

        ApiRouter router = app.router;
        HttpResponse result;
        try {
            // Errors from dispatch are handled here so the no-store header below still applies:
            // ApiException keeps its status and code, with a generic message if it has none, while
            // any other Throwable is logged and becomes a 500 SERVER_ERROR naming the exception
            // message or class.
            result = router.dispatch(req);
        } catch (ApiException e) {
            String exceptionMessage = e.getMessage();
            String msg;
            if (exceptionMessage == null) {
                msg = "Terjadi kesalahan";
            } else {
                msg = exceptionMessage;
            }

            int statusCode = e.statusCode;
            String errorCode = e.errorCode;
            result = HttpResponse.FACTORY.error(msg, errorCode, statusCode);
        } catch (Throwable error) {
            error.printStackTrace();
            String errorMessage = error.getMessage();
            String detail;
            if (errorMessage == null) {
                detail = error.getClass().getSimpleName();
            } else {
                detail = errorMessage;
            }
            String serverMessage = "Terjadi kesalahan di server: " + detail;
            result = HttpResponse.FACTORY.error(serverMessage, "SERVER_ERROR", 500);
        }

        NanoHTTPD.Response response = toNanoResponse(result);
        response.addHeader("Cache-Control", "no-store");
        return response;
    }

    /**
     * Serves images by bare file name: names containing any slash are rejected, a file in the
     * app's images directory takes precedence, and otherwise a bundled seed image of that name is
     * used.
     */
    public final NanoHTTPD.Response serveImage(String name) throws IOException {
        if (isSafePath(name) && !StringsKt.contains(name, '/', false)) {
            File f = new File(app.getImagesDir(), name);
            NanoHTTPD.Response response;
            if (f.isFile()) {
                String mime = MimeTypes.forPath(name);
                response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, mime, new FileInputStream(f), f.length());
            } else {
                byte[] seed = loadResource("seed/img/" + name);
                if (seed == null) {
                    return notFoundResponse();
                } else {
                    String mime = MimeTypes.forPath(name);
                    response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, mime, new ByteArrayInputStream(seed), (long) seed.length);
                }
            }

            // With immutable caching for a year (31536000 seconds) browsers do not re-request a
            // name they already hold, so changed content needs a new file name to show.
            response.addHeader("Cache-Control", "public, max-age=31536000, immutable");
            return response;
        } else {
            return notFoundResponse();
        }
    }

    /**
     * The version name is stripped to letters, digits, dot, underscore and hyphen before going
     * into asset URLs, e.g. "1.4 (beta)" becomes "1.4beta".
     */
    public final NanoHTTPD.Response serveIndex() throws IOException {
        String version = (String) app.storage.versionName;
        Pattern pattern = Pattern.compile("[^0-9A-Za-z._-]");
        var matcher = pattern.matcher(version);
        String safeVersion = matcher.replaceAll("");
        byte[] data = loadResource("web/index.html");
        String html;
        if (data != null) {
            // Asset links in the page carry the app version so browsers reload them after an update.
            String page = new String(data, Charsets.UTF_8);
            // Only links ending exactly in ?v=2 followed by a double quote are rewritten, e.g.
            // app.js?v=2" becomes app.js?v=1.4beta".
            String oldSuffix = "?v=2\"";
            String newSuffix = "?v=" + safeVersion + "\"";
            html = StringsKt.replace(page, oldSuffix, newSuffix, false);
        } else {
            // Fallback status page when no index.html is bundled, so the root still answers and
            // links to /api/app.
            html = "<!doctype html><html lang=\"id\"><head><meta charset=\"utf-8\">\n<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\"><title>Kasir12</title>\n<style>body{font-family:system-ui,sans-serif;background:#F4F6F9;color:#111827;display:flex;align-items:center;justify-content:center;min-height:100vh;margin:0}\n.c{background:#fff;border-radius:12px;padding:24px;max-width:360px;text-align:center;border:1px solid #E3E7EE}h1{color:#800000;font-size:20px}</style>\n</head><body><div class=\"c\"><h1>Kasir12</h1><p>Server berjalan. Tampilan aplikasi belum tersedia.</p><p><a href=\"/api/app\">/api/app</a></p></div></body></html>";
        }

        byte[] out = html.getBytes(Charsets.UTF_8);
        NanoHTTPD.Response response = NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK, "text/html; charset=utf-8", new ByteArrayInputStream(out), (long) out.length);
        // no-cache makes browsers revalidate the page, so a changed version string reaches them.
        response.addHeader("Cache-Control", "no-cache");
        return response;
    }

    @Override
    public final boolean useGzipWhenAccepted(NanoHTTPD.Response r) {
        String mime = r.getMimeType();
        if (mime != null) {
            Locale locale = Locale.ROOT;
            String lowerMime = mime.toLowerCase(locale);
            if (StringsKt.contains(lowerMime, "text/", false) || StringsKt.contains(lowerMime, "json", false) || StringsKt.contains(lowerMime, "javascript", false) || StringsKt.contains(lowerMime, "svg", false)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public final NanoHTTPD.Response serve(IHTTPSession session) {
        // A null URI is treated as the root and gets the index page.
        String uri = session.getUri();
        if (uri == null) {
            uri = "/";
        }

        var remoteHost = session.getRemoteIpAddress();
        String remote = remoteHost != null ? remoteHost : "";
        // Requests from other devices keep the foreground server service alive, checked at most every 30 seconds.
        if (remote.length() > 0 && !remote.equals("127.0.0.1") && !remote.equals("::1") && !StringsKt.startsWith(remote, "0:0:0:0:0:0:0:1", false)) {
            long now = System.currentTimeMillis();
            if (now - lastServiceCheck > 30_000L) {
                // The timestamp is stored before the attempt, so a failing start is not retried
                // for another 30 seconds.
                lastServiceCheck = now;

                // Any exception while recording access or starting the service is swallowed so
                // that the request is still served.
                try {
                    Context context = (Application) app.storage.addedFragments;
                    // lastRemoteAccess is refreshed on each throttled check even when the service
                    // is already running; the service is started only when its running flag is
                    // false.
                    ServerService.lastRemoteAccess = System.currentTimeMillis();
                    if (!ServerService.running) {
                        Intent intent = new Intent(context, ServerService.class);
                        context.startForegroundService(intent);
                    }
                } catch (Exception ignored) {
                }
            }
        }

        NanoHTTPD.Response response;
        try {
            // Routing order: /api and /api/... go to serveApi without "/api"; / and /index.html
            // get the page; /web/ and /img/ serve files; favicon and both manifest names map to
            // fixed web files; other GET paths whose last segment has no dot, e.g. /sales/today,
            // get the page, while ones like /x/app.css get 404.
            if (!uri.equals("/api") && !StringsKt.startsWith(uri, "/api/", false)) {
                if (!uri.equals("/") && !uri.equals("/index.html")) {
                    if (StringsKt.startsWith(uri, "/web/", false)) {
                        response = serveWebFile(StringsKt.removePrefix(uri, "/web/"));
                    } else if (StringsKt.startsWith(uri, "/img/", false)) {
                        response = serveImage(StringsKt.removePrefix(uri, "/img/"));
                    } else if (uri.equals("/favicon.ico")) {
                        response = serveWebFile("img/favicon.png");
                    } else if (!uri.equals("/manifest.webmanifest") && !uri.equals("/manifest.json")) {
                        if (session.getMethod() == NanoHTTPD.Method.GET && !StringsKt.contains(StringsKt.substringAfterLast(uri, '/', uri), '.', false)) {
                            response = serveIndex();
                        } else {
                            response = notFoundResponse();
                        }
                    } else {
                        response = serveWebFile("manifest.webmanifest");
                    }
                } else {
                    response = serveIndex();
                }
            } else {
                response = serveApi(session, StringsKt.removePrefix(uri, "/api"));
            }
        } catch (ApiException e) {
            // ApiExceptions thrown outside dispatch, such as the 413 size check, arrive here with
            // their status and code, and a null message becomes "Error".
            int statusCode = e.statusCode;
            String message = e.getMessage();
            if (message == null) {
                message = "Error";
            }

            String errorCode = e.errorCode;
            response = toNanoResponse(HttpResponse.FACTORY.error(message, errorCode, statusCode));
        } catch (Throwable error) {
            // Other failures such as I/O errors become a 500; unlike the handler in serveApi, this
            // path neither prints the stack trace nor adds a Cache-Control header.
            String errorMessage = error.getMessage();
            String detail;
            if (errorMessage == null) {
                detail = error.getClass().getSimpleName();
            } else {
                detail = errorMessage;
            }

            String serverMessage = "Terjadi kesalahan di server: " + detail;
            response = toNanoResponse(HttpResponse.FACTORY.error(serverMessage, "SERVER_ERROR", 500));
        }

        return response;
    }
}
