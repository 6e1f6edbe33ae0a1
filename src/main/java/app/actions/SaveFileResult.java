package app.actions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * Activity result of a file picker. Without RESULT_OK and a URI it answers "Dibatalkan";
 * otherwise [bytes] and the URI go to a [DataWriteTask] in the background. Returns `Unit`.
 */
public final class SaveFileResult implements Function2 {
  public final JsBridge owner;
  public final String requestId;
  public final byte[] bytes;
  public final String fileName;

  public SaveFileResult(
      JsBridge owner, String requestId, byte[] bytes, String fileName) {
    this.owner = owner;
    this.requestId = requestId;
    this.bytes = bytes;
    this.fileName = fileName;
  }

  @Override
  public final Object invoke(Object first, Object second) {
    int resultCode = (Integer) first;
    Intent data = (Intent) second;
    Uri target = null;
    // A null intent, or one without a data URI, counts as cancelled.
    if (data != null) {
      target = data.getData();
    }
    JsBridge bridge = this.owner;
    String requestId = this.requestId;
    // Both RESULT_OK and a non-null URI are required; anything else answers
    // "Dibatalkan".
    if (resultCode == Activity.RESULT_OK && target != null) {
      String fileName = this.fileName;
      byte[] bytes = this.bytes;
      // DataWriteTask kind 0 receives the picked URI together with the bytes and fileName given to
      // this callback.
      bridge.runInBackground(
          requestId, new DataWriteTask(bridge, target, bytes, fileName, 0));
    } else {
      bridge.activity.sendCallback(requestId, JsBridge.errorJson("Dibatalkan"));
    }
    return Unit.INSTANCE;
  }
}
