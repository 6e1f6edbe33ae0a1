package app.actions;

import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.mlkit.vision.barcode.common.Barcode;

import org.json.JSONObject;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

// Penerima hasil Task Play services yang sukses (lewat SignInCallback.onSuccess):
//   kind 2 — hasil scan barcode (first = JsBridge, second = cbId): kirim nilai mentahnya ke halaman
//   lainnya — hasil otorisasi Drive (first = StartIntentSenderCallback, second = GoogleSignInResult):
//             perlu persetujuan pengguna → luncurkan IntentSender-nya; jika tidak → lanjut dengan token
public final class DriveCallback implements Function1 {
    public final int kind;
    public final Object first;
    public final Object second;
    public DriveCallback(int kind, Object first, Object second) { this.kind = kind; this.first = first; this.second = second; }

    @Override
    public Object invoke(Object argument) {
        try {
            switch (kind) {
                case 2: {
                    Barcode barcode = (Barcode) argument;
                    JsBridge bridge = (JsBridge) first;
                    String cbId = (String) second;
                    // The page gets {"ok": true, "value": <raw value of the code>}.
                    bridge.activity.sendCallback(cbId, new JSONObject().put("ok", true).put("value", barcode.getRawValue()));
                    return Unit.INSTANCE;
                }
                default: {
                    AuthorizationResult result = (AuthorizationResult) argument;
                    // A resolution means the user must still consent: its IntentSender is launched
                    // and the activity result carries the token. Otherwise the token is already
                    // here; a null token is answered as an error by GoogleSignInResult mode 0.
                    if (result.hasResolution()) {
                        StartIntentSenderCallback launch = (StartIntentSenderCallback) first;
                        launch.invoke(result.getPendingIntent().getIntentSender());
                    } else {
                        GoogleSignInResult signInResult = (GoogleSignInResult) second;
                        signInResult.invoke(result.getAccessToken(), null);
                    }
                    return Unit.INSTANCE;
                }
            }
        } catch (Throwable thrown) {
            // JSONException is checked; it leaves with its original type, unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Meneruskan exception apa pun tanpa harus dideklarasikan
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
