package app.actions;

import android.app.Activity;
import android.content.Intent;

import id.sr12.kasir.MainActivity;

import com.google.android.gms.auth.api.identity.Identity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/**
 * Continues the Google sign-in flow. Mode 0 takes a token and an error message; the other mode
 * takes an activity result and reads the token from its intent. A missing token answers
 * [requestId] with an error; otherwise [callback] runs with the token in the background. Returns
 * `Unit`.
 */
public final class GoogleSignInResult implements Function2 {
  public final int mode;
  public final JsBridge owner;
  public final String requestId;
  public final Function1 callback;

  public GoogleSignInResult(
      JsBridge owner, String requestId, Function1 callback, int mode) {
    this.mode = mode;
    this.owner = owner;
    this.requestId = requestId;
    this.callback = callback;
  }

  @Override
  public final Object invoke(Object first, Object second) {
    switch (this.mode) {
      case 0:
        String token = (String) first;
        String errMsg = (String) second;
        JsBridge bridge = this.owner;
        String requestId = this.requestId;
        // A null token fails with errMsg, or with "Gagal masuk Google" when errMsg is null as
        // well.
        if (token == null) {
          bridge.activity.sendCallback(
              requestId, JsBridge.errorJson(errMsg != null ? errMsg : "Gagal masuk Google"));
        } else {
          bridge.runInBackground(
              requestId, new DeferredResult(this.callback, token, 0));
        }
        return Unit.INSTANCE;
      default:
        int resultCode = (Integer) first;
        Intent data = (Intent) second;
        String accessToken = null;
        // Any code but RESULT_OK leaves accessToken null and answers "Masuk
        // Google dibatalkan".
        if (resultCode == Activity.RESULT_OK) {
          MainActivity activity = this.owner.activity;
          // Any exception while reading the result is swallowed, so a failed read is reported
          // exactly like a cancellation.
          try {
            accessToken = Identity.getAuthorizationClient(activity).getAuthorizationResultFromIntent(data).getAccessToken();
          } catch (Exception e) {}
        }
        if (accessToken == null) {
          this.owner.activity.sendCallback(
              this.requestId, JsBridge.errorJson("Masuk Google dibatalkan"));
        } else {
          // DeferredResult mode 1 passes the Drive access token read from the result to callback.
          this.owner.runInBackground(
              this.requestId, new DeferredResult(this.callback, accessToken, 1));
        }
        return Unit.INSTANCE;
    }
  }
}
