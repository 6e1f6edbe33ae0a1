// Stand-in for ML Kit's GmsBarcodeScanner (play-services-code-scanner, the camera device): startScan() answers with what its caller set through answerCode / answerFailure / answerCanceled; default: cancelled.
package com.google.mlkit.vision.codescanner;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;

public class GmsBarcodeScanner {
    // The answer every scan gives until it is set again: a code, a failure, or neither (cancelled).
    private static String answerCode;
    private static Exception answerFailure;
    // The options of the last scanner started, for a caller to check.
    private static GmsBarcodeScannerOptions lastOptions;

    private final GmsBarcodeScannerOptions options;

    GmsBarcodeScanner(GmsBarcodeScannerOptions options) {
        this.options = options;
    }

    public static synchronized void answerCode(String rawValue) {
        answerCode = rawValue;
        answerFailure = null;
    }

    public static synchronized void answerFailure(Exception failure) {
        answerCode = null;
        answerFailure = failure;
    }

    public static synchronized void answerCanceled() {
        answerCode = null;
        answerFailure = null;
    }

    public static synchronized GmsBarcodeScannerOptions getLastOptions() {
        return lastOptions;
    }

    public Task<Barcode> startScan() {
        synchronized (GmsBarcodeScanner.class) {
            lastOptions = options;
            if (answerFailure != null) {
                return Tasks.forException(answerFailure);
            }
            if (answerCode != null) {
                return Tasks.forResult(new Barcode(answerCode));
            }
            return Tasks.forCanceled();
        }
    }
}
