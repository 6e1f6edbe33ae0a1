/*
 * Answers the page's file-picker requests. It stores the WebView's callback on the activity, then
 * launches a chooser intent for a result through DeferredLauncher kind 2, and
 * FileChooserResultCallback delivers the picked files back.
 */
package app.actions;

import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import id.sr12.kasir.MainActivity;

public final class FileChooserClient extends WebChromeClient {
    public final MainActivity activity;

    public FileChooserClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override // android.webkit.WebChromeClient
    public final boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
        MainActivity activity = this.activity;
        ValueCallback<Uri[]> valueCallback = activity.fileChooserCallback;
        // A callback still pending from an earlier chooser is answered with null first, so the
        // WebView is not left waiting on it when a new chooser opens.
        if (valueCallback != null) {
            valueCallback.onReceiveValue(null);
        }
        activity.fileChooserCallback = filePathCallback;
        Intent intent;
        try {
            intent = fileChooserParams.createIntent();
        } catch (Exception e) {
            // If the params cannot build an intent, the code falls back to picking any image
            // through GET_CONTENT.
            intent = new Intent("android.intent.action.GET_CONTENT").setType("image/*");
        }
        activity.runOnUiThread(new DeferredLauncher(activity, new FileChooserResultCallback(activity), intent, 2));
        // Returning true tells the WebView that the request is handled and the callback will be
        // invoked later.
        return true;
    }
}
