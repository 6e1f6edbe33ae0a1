package app.routes;

import java.util.Map;

/**
 * One API request as the router sees it: method, path below /api, query parameters (first value
 * of each), headers (names lowercased), raw body and the client's address.
 */
public final class ApiRequest {
    public final String method;
    public final String path;
    public final Map<String, String> params;
    public final Map<String, String> headers;
    public final byte[] body;
    public final String clientIp;

    public ApiRequest(String method, String path, Map<String, String> params, Map<String, String> headers, byte[] body, String clientIp) {
        this.method = method;
        this.path = path;
        this.params = params;
        this.headers = headers;
        this.body = body;
        this.clientIp = clientIp;
    }
}
