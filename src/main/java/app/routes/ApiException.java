/*
 * Unchecked error that carries an HTTP status and an optional error code; the one-argument form
 * uses status 400 with no code.
 */
package app.routes;

public final class ApiException extends RuntimeException {
    public final int statusCode;
    public final String errorCode;

    public ApiException(String message) {
        this(message, null, 400);
    }

    public ApiException(String message, String errorCode, int statusCode) {
        super(message);
        this.statusCode = statusCode;
        this.errorCode = errorCode;
    }
}
