package app.actions;

import android.window.OnBackInvokedCallback;

import id.sr12.kasir.MainActivity;


public final class BackPressHandler implements OnBackInvokedCallback {
    public final MainActivity activity;

    public BackPressHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override // android.window.OnBackInvokedCallback
    public final void onBackInvoked() {
        MainActivity activity = this.activity;
        // The script yields 'y' only when the page defines KasirBack and it returns truthy,
        // meaning the page handled back. Otherwise JsResultHandler performs native back.
        // evaluateJavascript hands the answer over JSON-quoted, as "y" or "n".
        activity.getWebView().evaluateJavascript("(window.KasirBack && window.KasirBack()) ? 'y' : 'n'", new JsResultHandler(activity));
    }
}
