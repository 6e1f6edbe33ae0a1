/*
 * Immutable holder for an HTTP reply: its status code, message, body bytes and header map, plus
 * one shared static ResultFactory instance.
 */
package app.routes;

import app.results.ResultFactory;
import java.util.Map;

public final class HttpResponse {
    public static final ResultFactory FACTORY = new ResultFactory();
    public final int statusCode;
    public final String message;
    public final byte data[];
    public final Map<String, String> headers;

    public HttpResponse(int statusCode, String message, byte data[], Map<String, String> headers) {
        this.statusCode = statusCode;
        this.message = message;
        this.data = data;
        this.headers = headers;
    }
}
