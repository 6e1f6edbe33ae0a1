package app.actions;

import android.graphics.Color;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import id.sr12.kasir.MainActivity;

import kotlin.jvm.internal.Intrinsics;

public final class KasirWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public KasirWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override // android.webkit.WebViewClient
    public final void onPageFinished(WebView view, String url) {
        view.setBackgroundColor(Color.parseColor("#F4F6F9"));
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri uri = request.getUrl();
        // Only the host is compared, so any port or path on these two hosts stays in the WebView;
        // returning false lets the WebView load it itself.
        if (Intrinsics.areEqual(uri.getHost(), "127.0.0.1") || Intrinsics.areEqual(uri.getHost(), "localhost")) {
            return false;
        }
        MainActivity activity = this.activity;
        String url = uri.toString();
        activity.openExternalUrl(url);
        return true;
    }
}
