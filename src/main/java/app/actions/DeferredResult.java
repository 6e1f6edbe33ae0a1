/*
 * Wraps a one-argument callback and a token as a no-argument task, so a background runner can call
 * it later. invoke() passes the token to the callback and casts the result to JSONObject.
 */
package app.actions;

import org.json.JSONObject;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** Runs [callback] with [token] and returns its JSONObject. */
public final class DeferredResult implements Function0<Object> {
  public final int mode;
  public final Function1 callback;
  public final String token;

  public DeferredResult(Function1 callback, String token, int mode) {
    this.mode = mode;
    this.callback = callback;
    this.token = token;
  }

  @Override
  public final Object invoke() {
    // GoogleSignInResult passes 0 for a token and 1 for an access token; both lead to the same
    // call.
    switch (this.mode) {
      case 0:
        return (JSONObject) this.callback.invoke(this.token);
      default:
        return (JSONObject) this.callback.invoke(this.token);
    }
  }
}
