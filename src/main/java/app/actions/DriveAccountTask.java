/*
 * Implements three Google Drive steps as one-argument functions chosen by kind. Kind 0 ignores its
 * Boolean argument and posts ServerActionTask 3 to the UI thread; kind 1 takes an access token,
 * looks up the account email, stores it and schedules backup alarms; other kinds upload a backup
 * with the token. Any exception not caught inside a branch is rethrown unchanged.
 */
package app.actions;

import android.content.Context;

import org.json.JSONObject;

import alarms.DriveAlarms;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

// Langkah-langkah menghubungkan Google Drive:
//   kind 0 — setelah selesai, jalankan ServerActionTask(3) di UI thread
//   kind 1 — dengan token: ambil email akun, simpan ke preferensi, jadwalkan alarm backup
//   lainnya — dengan token: unggah backup
public final class DriveAccountTask implements Function1 {
    public final JsBridge host;
    public final int kind;
    public DriveAccountTask(JsBridge host, int kind) { this.host = host; this.kind = kind; }

    @Override
    public Object invoke(Object argument) {
        try {
            switch (kind) {
                case 0: {
                    ((Boolean) argument).getClass();
                    host.activity.runOnUiThread(new ServerActionTask(host, 3));
                    return Unit.INSTANCE;
                }
                case 1: {
                    final String token = (String) argument;
                    // A null token throws here, before any request is made.
                    Intrinsics.checkNotNullParameter(token, "token");
                    String email;
                    try {
                        // The response bytes are decoded as UTF-8; any failure of the request or
                        // its parsing leaves email null, so the connection is still saved.
                        org.json.JSONObject user = new org.json.JSONObject(new String(DriveBackup.INSTANCE.sendDriveRequestOptional(
                            token, "GET", "https://www.googleapis.com/drive/v3/about?fields=user(emailAddress)", null), Charsets.UTF_8))
                            .optJSONObject("user");
                        email = user != null ? user.optString("emailAddress") : null;
                    } catch (Exception e) {
                        email = null;
                    }
                    // A null email, from an error or a response without a user object, is stored
                    // as "Akun Google".
                    if (email == null) email = "Akun Google";

                    Context ctx = host.activity;
                    // apply() writes the preference asynchronously, and the alarms are scheduled
                    // after the email is stored.
                    ctx.getSharedPreferences("kasir", 0).edit().putString("drive_email", email).apply();
                    DriveAlarms.schedule(ctx);
                    JSONObject result = new JSONObject().put("ok", true);
                    result.put("email", email);
                    return result;
                }
                default: {
                    String token = (String) argument;
                    Intrinsics.checkNotNullParameter(token, "token");
                    return DriveBackup.INSTANCE.uploadBackup(host.activity, token, false);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Meneruskan exception apa pun tanpa harus dideklarasikan
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
