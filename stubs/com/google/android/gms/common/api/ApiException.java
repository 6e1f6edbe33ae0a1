// Stand-in for Play services ApiException: compile-only, never reached by the app.
package com.google.android.gms.common.api;

public final class ApiException extends Exception {
    public ApiException(Status status) {
    }
}
