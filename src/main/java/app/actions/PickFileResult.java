package app.actions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

// Hasil pemilihan berkas: jika OK dan ada data, proses di latar belakang; selain itu kirim "Dibatalkan".
public final class PickFileResult implements kotlin.jvm.functions.Function2 {
    public final JsBridge host;
    public final String callbackId;
    public PickFileResult(JsBridge host, String callbackId) { this.host = host; this.callbackId = callbackId; }

    @Override
    public Object invoke(Object first, Object second) {
        int resultCode = ((Integer) first).intValue();
        Intent intent = (Intent) second;
        Uri uri = intent != null ? intent.getData() : null;
        JsBridge host = this.host;
        String callbackId = this.callbackId;
        // A result other than RESULT_OK, or OK without a data URI, is reported
        // as cancelled.
        if (resultCode == Activity.RESULT_OK && uri != null) {
            host.runInBackground(callbackId, new DemoTask(0, host, uri));
        } else {
            host.activity.sendCallback(callbackId, JsBridge.errorJson("Dibatalkan"));
        }
        return kotlin.Unit.INSTANCE;
    }
}
