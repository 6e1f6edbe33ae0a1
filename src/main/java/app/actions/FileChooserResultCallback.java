/*
 * Handles the result of the chooser launched by FileChooserClient: it answers the activity's
 * stored fileChooserCallback with the parsed URIs, or with null, and then clears that field.
 */
package app.actions;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import id.sr12.kasir.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class FileChooserResultCallback implements Function2 {
    public final MainActivity activity;

    public FileChooserResultCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final Object invoke(Object first, Object second) {
        Uri[] result;
        // first is the Integer result code and second is the returned Intent, which is null when
        // DeferredLauncher reports a failed launch.
        int resultCode = (Integer) first;
        Intent intent = (Intent) second;
        MainActivity activity = this.activity;
        ValueCallback callback = activity.fileChooserCallback;
        if (callback != null) {
            // Any code but RESULT_OK, including cancel, sends null, which the WebView
            // treats as no file chosen.
            if (resultCode == Activity.RESULT_OK) {
                result = WebChromeClient.FileChooserParams.parseResult(resultCode, intent);
            } else {
                result = null;
            }
            callback.onReceiveValue(result);
        }
        // Cleared even when no callback was stored, so a later chooser starts fresh and a callback
        // is never answered twice.
        activity.fileChooserCallback = null;
        return Unit.INSTANCE;
    }
}
