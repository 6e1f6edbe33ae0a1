package app.actions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import id.sr12.kasir.MainActivity;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONObject;

// Membagikan berkas lewat ACTION_SEND:
//   kind 0 — gambar struk (PNG dari data URL base64), langsung ke WhatsApp jika hanya satu yang terpasang
//   lainnya — berkas base64 dengan tipe MIME dari extra
public final class ShareFileTask implements Function0 {
    public final JsBridge host;
    public final String fileName;
    public final String base64Data;
    public final String extra;
    public final int kind;
    public ShareFileTask(JsBridge host, String fileName, String base64Data, String extra, int kind) {
        this.host = host; this.fileName = fileName; this.base64Data = base64Data; this.extra = extra; this.kind = kind;
    }

    @Override
    public Object invoke() {
        final String session = extra;
        String str2 = fileName;
        String str3 = base64Data;
        JsBridge host = this.host;
        switch (kind) {
            case 0: {
                MainActivity ctx = host.activity;
                // A blank file name falls back to struk.png.
                String id = StringsKt.isBlank(str2) ? "struk.png" : str2;
                byte[] arr = Base64.decode(StringsKt.substringAfter(str3, "base64,", str3), 0);
                Intrinsics.checkNotNullExpressionValue(arr, "decode(...)");
                Uri uri = app.core.ShareFileHelper.saveShareFile(ctx, id, arr);
                // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, so the receiving app can read the
                // shared URI.
                Intent intent = new Intent("android.intent.action.SEND").setType("image/png")
                    .putExtra("android.intent.extra.STREAM", uri).addFlags(1);
                Intrinsics.checkNotNullExpressionValue(intent, "addFlags(...)");
                // In this branch extra is the caption text; in the other it is the MIME type.
                if (session != null && !StringsKt.isBlank(session))
                    intent.putExtra("android.intent.extra.TEXT", session);
                Iterable<?> targets = CollectionsKt.listOf(new String[]{"com.whatsapp", "com.whatsapp.w4b"});
                ArrayList<String> dests = new ArrayList<>();
                for (Object target : targets) {
                    String pkg = (String) target;
                    // A package that is not installed throws and is left out of the list.
                    try { ctx.getPackageManager().getPackageInfo(pkg, 0); dests.add(pkg); } catch (Exception ignored) {}
                }
                Intent chooser;
                // With exactly one listed app installed the share goes straight to it; with none
                // or both the user chooses.
                if (dests.size() == 1) {
                    chooser = intent.setPackage(dests.get(0));
                } else {
                    chooser = Intent.createChooser(intent, "Kirim struk");
                }
                // The launch is posted to the UI thread, so the ok result can be returned before
                // the share screen opens.
                ctx.runOnUiThread(new IntentLauncher(host, chooser, 1));
                JSONObject ok = JsBridge.okJson(host);
                Intrinsics.checkNotNullExpressionValue(ok, "ok$default(...)");
                return ok;
            }
            default: {
                Activity ctx = host.activity;
                byte[] arr = Base64.decode(str3, 0);
                Intrinsics.checkNotNullExpressionValue(arr, "decode(...)");
                Uri uri = app.core.ShareFileHelper.saveShareFile(ctx, str2, arr);
                // extra is used as the MIME type here.
                Intent intent = new Intent("android.intent.action.SEND").setType(session)
                    .putExtra("android.intent.extra.STREAM", uri).addFlags(1);
                Intrinsics.checkNotNullExpressionValue(intent, "addFlags(...)");
                ctx.runOnUiThread(new IntentLauncher(host, intent, 0));
                JSONObject ok = JsBridge.okJson(host);
                Intrinsics.checkNotNullExpressionValue(ok, "ok$default(...)");
                return ok;
            }
        }
    }
}
