/*
 * Combines a Play services task listener and a lazy value in one class. As a Function0 it parses a
 * request's raw body bytes into a JSON object. As a failure listener it passes the exception
 * message to a GoogleSignInResult. As a success listener it forwards the result to a
 * DriveCallback. DeferredLauncher builds kind 0 as the success listener and kind 1 as the failure
 * listener.
 */
package app.actions;

import app.core.ApiErrors;
import app.routes.ApiException;
import app.routes.RequestContext;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.Charsets;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

/**
 * One callback type whose role depends on kind: invoke() handles kind 3 (request body parsing),
 * as RequestContext's lazy body; onFailure() expects a GoogleSignInResult payload; onSuccess()
 * expects a DriveCallback payload.
 */
public final class SignInCallback implements OnSuccessListener, OnFailureListener, Function0 {
    public final int kind;
    public final Object payload;

    public SignInCallback(int kind, Object payload) {
        this.kind = kind;
        this.payload = payload;
    }

    @Override
    public Object invoke() {
        switch (kind) {
            default: {
                RequestContext context = (RequestContext) payload;
                byte[] body = (byte[]) context.request.body;
                // An empty body gives an empty JSON object rather than an error, so requests
                // without a body still get a map.
                if (body.length == 0) {
                    return new JsonObject(MapsKt.emptyMap());
                }
                try {
                    String json = new String(body, Charsets.UTF_8);
                    JsonElement element = Json.Default.parseToJsonElement(json);
                    // Valid JSON that is not an object, such as an array or a number, is rejected
                    // as a bad request.
                    JsonObject object = element instanceof JsonObject ? (JsonObject) element : null;
                    if (object != null) return object;
                    // throwBadRequest always throws
                    ApiErrors.throwBadRequest("Format data tidak valid");
                    throw null;
                } catch (ApiException e) {
                    // The ApiException from the non-object branch is rethrown unchanged, so the
                    // generic catch below does not replace its message.
                    throw e;
                } catch (Exception e) {
                    // Any other parse failure, such as malformed text, becomes a bad request with
                    // the JSON-specific message.
                    ApiErrors.throwBadRequest("Format data tidak valid (JSON)");
                    throw null;
                }
            }
        }
    }

    @Override
    public void onFailure(Exception exception) {
        String errorMessage;
        GoogleSignInResult signInResult = (GoogleSignInResult) payload;
        String message = exception.getMessage();
        // A null exception message falls back to a fixed text; signInResult receives null as its
        // first argument and the message as its second.
        errorMessage = message != null ? message : "Gagal masuk Google";
        signInResult.invoke(null, errorMessage);
    }

    @Override
    public void onSuccess(Object result) {
        DriveCallback drive;
        switch (kind) {
            case 0: {
                // Both kinds forward the result to DriveCallback unchanged.
                drive = (DriveCallback) payload;
                drive.invoke(result);
                break;
            }
            default: {
                drive = (DriveCallback) payload;
                drive.invoke(result);
                break;
            }
        }
    }
}
