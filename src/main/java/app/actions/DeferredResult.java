package app.actions;

import org.json.JSONObject;

import P0.a_2;
import P0.l_2;

/** Runs [callback] with [token] and returns its JSONObject. */
public final class DeferredResult implements a_2 {
  public final int mode;
  public final l_2 callback;
  public final String token;

  public DeferredResult(l_2 callback, String token, int mode) {
    this.mode = mode;
    this.callback = callback;
    this.token = token;
  }

  @Override
  public final Object a() {
    // Both modes behave the same. callback must return a JSONObject, or the cast throws
    // ClassCastException.
    switch (this.mode) {
      case 0:
        return (JSONObject) this.callback.d(this.token);
      default:
        return (JSONObject) this.callback.d(this.token);
    }
  }
}
