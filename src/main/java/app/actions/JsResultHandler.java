package app.actions;

import android.webkit.ValueCallback;

import id.sr12.kasir.MainActivity;


import kotlin.jvm.internal.Intrinsics;

public final class JsResultHandler implements ValueCallback<String> {
    public final MainActivity activity;

    public JsResultHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(String result) {
        // evaluateJavascript hands over the result JSON-encoded, so the page's 'y' arrives as "y"
        // with its quotes. Any other result, including null, falls back to WebView history, then
        // to sending the task to the background.
        if (result == null || !Intrinsics.areEqual(result, "\"y\"")) {
            if (activity.getWebView().canGoBack()) {
                activity.getWebView().goBack();
            } else {
                // true lets any activity be moved to the back; the activity is kept rather than
                // finished.
                activity.moveTaskToBack(true);
            }
        }
    }
}
