package app.core;

import app.routes.ApiException;
import kotlinx.serialization.json.JsonElement;

public abstract class ApiErrors {
    /** Lempar 400 BAD_REQUEST dengan pesan. */
    public static final void throwBadRequest(String msg) {
        // Declared void but always throws, so code after a call never runs.
        throw new ApiException(msg, "BAD_REQUEST", 400);
    }

    /** Lempar 404 NOT_FOUND dengan pesan. */
    public static final void throwNotFound(String msg) {
        throw new ApiException(msg, "NOT_FOUND", 404);
    }


    /** String JSON dari sebuah nilai; nilai yang belum berupa elemen JSON dikonversi lebih dulu. */
    public static final String toJsonString(Object element) {
        // Values that are already JsonElement are serialized unchanged; anything else goes through
        // toJsonElement first.
        if (element instanceof JsonElement) {
            return ((JsonElement) element).toString();
        } else {
            return JsonAccess.toJsonElement(element).toString();
        }
    }
}
