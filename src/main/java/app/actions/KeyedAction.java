package app.actions;

import app.routes.AppDatabase;
import app.routes.CurrentUser;

import id.sr12.kasir.KasirApplication;

import java.util.Map;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

// Aksi dengan kunci teks (key):
//   kind 0 — dengan token Drive: unduh berkas backup ber-id key dari Drive lalu pulihkan datanya
//   kind 1 — hasil izin Bluetooth: daftar printer yang sudah dipasangkan, dijawab ke callback key
public final class KeyedAction implements Function1 {
    public final int kind;
    public final JsBridge host;
    public final String key;
    public KeyedAction(int kind, JsBridge host, String key) { this.kind = kind; this.host = host; this.key = key; }

    @Override
    public Object invoke(Object argument) {
        switch (kind) {
            case 0: {
                String token = (String) argument;
                Intrinsics.checkNotNullParameter(token, "token");
                // alt=media gives the file's content rather than its metadata.
                byte[] bytes = DriveBackup.INSTANCE.sendDriveRequestOptional(
                    token, "GET", DriveBackup.GOOGLE_API + "/drive/v3/files/" + key + "?alt=media", null);
                AppDatabase app = KasirApplication.databaseFactory.getDatabase(host.activity.getApplication());
                // The same restore as POST /api/restore without a signed-in user; an invalid file
                // throws ApiException, which the background runner answers as an error.
                Map<String, Object> result = app.backups.restoreBackup(bytes, CurrentUser.SYSTEM);
                return new JSONObject(result);
            }
            default: {
                // Unboxing expects a non-null Boolean, as in BluetoothPermissionCallback.
                boolean granted = (Boolean) argument;
                if (!granted) {
                    host.activity.sendCallback(key, JsBridge.errorJson("Izin Bluetooth ditolak."));
                } else {
                    // AppUpdateTask kind 3 lists the bonded devices, or throws the message for no
                    // adapter or Bluetooth off.
                    host.runInBackground(key, new AppUpdateTask(host, 3));
                }
                return Unit.INSTANCE;
            }
        }
    }
}
