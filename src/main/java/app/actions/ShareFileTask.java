/*
 * Shares base64 data with other apps through an ACTION_SEND intent: the bytes are decoded, saved
 * by ShareFileHelper to get a shareable URI, and the launch is posted to the UI thread while
 * okJson is returned at once. Kind 0 shares a PNG receipt from a data URL with an optional
 * caption, targeting WhatsApp directly when exactly one WhatsApp package is installed; other kinds
 * share a file of the MIME type given in extra.
 */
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
    /**
     * Caption text for kind 0, MIME type for every other kind.
     */
    public final String extra;
    public final int kind;
    public ShareFileTask(JsBridge host, String fileName, String base64Data, String extra, int kind) {
        this.host = host; this.fileName = fileName; this.base64Data = base64Data; this.extra = extra; this.kind = kind;
    }

    @Override
    public Object invoke() {
        final String captionOrMime = extra;
        String name = fileName;
        String data = base64Data;
        JsBridge host = this.host;
        switch (kind) {
            case 0: {
                MainActivity ctx = host.activity;
                // A blank name, including an empty one, falls back to struk.png.
                String imageName = StringsKt.isBlank(name) ? "struk.png" : name;
                // Everything after the first "base64," is decoded, so a data URL prefix is
                // dropped; a string without it is decoded whole, and invalid base64 throws
                // IllegalArgumentException out of invoke.
                byte[] bytes = Base64.decode(StringsKt.substringAfter(data, "base64,", data), 0);
                Intrinsics.checkNotNullExpressionValue(bytes, "decode(...)");
                Uri uri = app.core.ShareFileHelper.saveShareFile(ctx, imageName, bytes);
                // The read grant lets the receiving app read the
                // shared URI.
                Intent intent = new Intent("android.intent.action.SEND").setType("image/png")
                    .putExtra("android.intent.extra.STREAM", uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intrinsics.checkNotNullExpressionValue(intent, "addFlags(...)");
                if (captionOrMime != null && !StringsKt.isBlank(captionOrMime))
                    intent.putExtra("android.intent.extra.TEXT", captionOrMime);
                Iterable<?> whatsappPackages = CollectionsKt.listOf(new String[]{"com.whatsapp", "com.whatsapp.w4b"});
                ArrayList<String> installed = new ArrayList<>();
                // Each package is probed with getPackageInfo; one that is not installed throws and
                // is skipped.
                for (Object candidate : whatsappPackages) {
                    String pkg = (String) candidate;
                    try { ctx.getPackageManager().getPackageInfo(pkg, 0); installed.add(pkg); } catch (Exception ignored) {}
                }
                Intent chooser;
                // With exactly one package found the share goes straight to it; with none or both
                // the user picks from a chooser.
                if (installed.size() == 1) {
                    chooser = intent.setPackage(installed.get(0));
                } else {
                    chooser = Intent.createChooser(intent, "Kirim struk");
                }
                // The launch runs later on the UI thread, so the returned ok only means the intent
                // was prepared, not that anything was shared.
                ctx.runOnUiThread(new IntentLauncher(host, chooser, 1));
                JSONObject ok = JsBridge.okJson(host);
                Intrinsics.checkNotNullExpressionValue(ok, "ok$default(...)");
                return ok;
            }
            default: {
                Activity ctx = host.activity;
                // Unlike kind 0, the data is decoded whole with no data URL stripping, and the
                // name is passed on as given.
                byte[] bytes = Base64.decode(data, 0);
                Intrinsics.checkNotNullExpressionValue(bytes, "decode(...)");
                Uri uri = app.core.ShareFileHelper.saveShareFile(ctx, name, bytes);
                Intent intent = new Intent("android.intent.action.SEND").setType(captionOrMime)
                    .putExtra("android.intent.extra.STREAM", uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Intrinsics.checkNotNullExpressionValue(intent, "addFlags(...)");
                ctx.runOnUiThread(new IntentLauncher(host, intent, 0));
                JSONObject ok = JsBridge.okJson(host);
                Intrinsics.checkNotNullExpressionValue(ok, "ok$default(...)");
                return ok;
            }
        }
    }
}
