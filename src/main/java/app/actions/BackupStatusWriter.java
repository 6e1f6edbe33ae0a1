package app.actions;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Fills [result] with the Drive backup status: account email (or null), last backup time and the
 * auto-backup settings. Returns `Unit`.
 */
public final class BackupStatusWriter implements Function1 {
  public final JsBridge owner;
  public final boolean autoEnabled;
  public final String time;
  public final boolean wifiOnly;

  public BackupStatusWriter(
      JsBridge owner, boolean autoEnabled, String time, boolean wifiOnly) {
    this.owner = owner;
    this.autoEnabled = autoEnabled;
    this.time = time;
    this.wifiOnly = wifiOnly;
  }

  @Override
  public final Object invoke(Object value) {
    try {
      JSONObject result = (JSONObject) value;
      JsBridge bridge = this.owner;
      Context context = bridge.activity;
      // A missing drive_email becomes JSONObject.NULL, because put with a Java null would remove
      // the key instead of writing JSON null.
      Object email = context.getSharedPreferences("kasir", 0).getString("drive_email", null);
      if (email == null) {
        email = JSONObject.NULL;
      }
      result.put("email", email);
      // last_backup is 0 when no Drive backup time has been saved.
      result.put("last_backup", context.getSharedPreferences("kasir", 0).getLong("drive_last", 0L));
      result.put("auto", this.autoEnabled);
      result.put("time", this.time);
      result.put("wifi_only", this.wifiOnly);
      return Unit.INSTANCE;
    } catch (JSONException e) {
      // JSONException is checked and invoke() cannot declare it, so sneakyThrow rethrows it unchanged
      // and unwrapped.
      throw sneakyThrow(e);
    }
  }

  // Rethrows a checked exception without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
