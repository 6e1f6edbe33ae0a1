package app.actions;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;

/**
 * Scanner outcome handler: onCanceled() reports cancellation and onFailure() an unavailable
 * scanner, both as error callbacks under requestId.
 */
public final class ScannerCallback implements OnCanceledListener, OnFailureListener {
  public final JsBridge owner;
  public final String requestId;

  public ScannerCallback(JsBridge owner, String requestId) {
    this.owner = owner;
    this.requestId = requestId;
  }

  @Override
  public void onCanceled() {
    this.owner.activity.sendCallback(this.requestId, JsBridge.errorJson("Dibatalkan"));
  }

  @Override
  public void onFailure(Exception exception) {
    this.owner.activity.sendCallback(
        this.requestId, JsBridge.errorJson("Scanner tidak tersedia: " + exception.getMessage()));
  }
}
