/*
 * NanoHTTPD status for codes its built-in enum lacks, described as code and reason joined by a
 * space, e.g. "502 Bad Gateway".
 */
package app.routes;

import fi.iki.elonen.NanoHTTPD;

public final class HttpStatus implements NanoHTTPD.Response.IStatus {
    public final int statusCode;
    public final String reason;

    public HttpStatus(String reason, int statusCode) {
        this.statusCode = statusCode;
        this.reason = reason;
    }

    @Override
    public final String getDescription() {
        return statusCode + " " + reason;
    }

    @Override
    public final int getRequestStatus() {
        return statusCode;
    }
}
