package app.actions;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Boolean callback from the Bluetooth runtime-permission request. When denied, answers
 * "Izin Bluetooth ditolak."; otherwise sends [payload] to the printer at [address] in a background
 * task and answers with its result. Returns `Unit`.
 */
public final class BluetoothPermissionCallback implements Function1 {
  public final JsBridge owner;
  public final String requestId;
  public final String address;
  public final String payload;

  public BluetoothPermissionCallback(
      JsBridge owner, String requestId, String address, String payload) {
    this.owner = owner;
    this.requestId = requestId;
    this.address = address;
    this.payload = payload;
  }

  @Override
  public final Object invoke(Object value) {
    // Unboxing expects a non-null Boolean; a null permission result throws before any callback is
    // sent.
    boolean granted = (Boolean) value;
    JsBridge owner = this.owner;
    String requestId = this.requestId;
    if (!granted) {
      owner.activity.sendCallback(requestId, JsBridge.errorJson("Izin Bluetooth ditolak."));
    } else {
      // Mode 0 of BackgroundAction is the Bluetooth print job; address becomes its argument and
      // the Base64 payload its data.
      owner.runInBackground(
          requestId, new BackgroundAction(owner, this.address, this.payload, 0));
    }
    return Unit.INSTANCE;
  }
}
