// Stand-in for ML Kit's GmsBarcodeScanning (play-services-code-scanner): gives a scanner for the options.
package com.google.mlkit.vision.codescanner;

import android.content.Context;

public class GmsBarcodeScanning {
    private GmsBarcodeScanning() {
    }

    public static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) {
        return new GmsBarcodeScanner(options);
    }
}
