package app.actions;

import i0.c_2;
import i0.e_2;

/**
 * Scanner outcome handler: c() reports cancellation and d() an unavailable scanner, both as error
 * callbacks under requestId.
 */
public final class ScannerCallback implements c_2, e_2 {
  public final JsBridge owner;
  public final String requestId;

  public ScannerCallback(JsBridge owner, String requestId) {
    this.owner = owner;
    this.requestId = requestId;
  }

  @Override
  public void c() {
    this.owner.activity.sendCallback(this.requestId, JsBridge.errorJson("Dibatalkan"));
  }

  @Override
  public void d(Exception exception) {
    this.owner.activity.sendCallback(
        this.requestId, JsBridge.errorJson("Scanner tidak tersedia: " + exception.getMessage()));
  }
}
