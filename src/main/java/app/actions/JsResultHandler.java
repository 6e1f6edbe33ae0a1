package app.actions;

import android.webkit.ValueCallback;

import id.sr12.kasir.MainActivity;

import java.util.Set;

public final class JsResultHandler implements ValueCallback {
    public final MainActivity activity;

    public JsResultHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(Object obj) {
        String str = (String) obj;
        Set<String> set = MainActivity.allowedRoutes;
        // Any result that does not match "y", including null, falls back to WebView history, then
        // to sending the task to the background.
        if (str == null || !X0.i_2.l(str, "y")) {
            MainActivity activity = this.activity;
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
