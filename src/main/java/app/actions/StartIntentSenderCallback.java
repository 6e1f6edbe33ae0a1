package app.actions;

import android.app.Activity;
import android.content.IntentSender;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Receives the IntentSender of the Google sign-in step and launches it on the UI thread; its
 * activity result goes to a [GoogleSignInResult]. Returns `Unit`.
 */
public final class StartIntentSenderCallback implements Function1 {
  public final JsBridge owner;
  public final String requestId;
  public final Function1 callback;

  public StartIntentSenderCallback(JsBridge owner, String requestId, Function1 callback) {
    this.owner = owner;
    this.requestId = requestId;
    this.callback = callback;
  }

  @Override
  public final Object invoke(Object value) {
    IntentSender sender = (IntentSender) value;
    String requestId = this.requestId;
    JsBridge owner = this.owner;
    Activity activity = owner.activity;
    // GoogleSignInResult mode 1 handles the activity result of the launched sender, reading the
    // auth code from the result intent.
    GoogleSignInResult resultCallback =
        new GoogleSignInResult(owner, requestId, callback, 1);
    // The launch is posted to the UI thread; this method returns Unit at once, without waiting for
    // the launch.
    activity.runOnUiThread(new DeferredLauncher(activity, resultCallback, sender, 1));
    return Unit.INSTANCE;
  }
}
