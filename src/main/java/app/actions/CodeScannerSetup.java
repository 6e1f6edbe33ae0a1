package app.actions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.util.concurrent.Executor;

// Runnable untuk alur scan barcode:
//   kind 0 — siapkan scanner, cek versi Google Play Services, lalu pasang listener hasil scan
//   lainnya — buka URL eksternal (callbackId berisi URL)
public final class CodeScannerSetup implements Runnable {
    public final JsBridge host;
    public final String callbackId;
    public final int kind;
    public CodeScannerSetup(JsBridge host, String callbackId, int kind) { this.host = host; this.callbackId = callbackId; this.kind = kind; }
    @Override public void run() {
        String cb = callbackId;
        final JsBridge bridge = host;
        switch (kind) {
            case 0: {
                // The option passed to the scanner is EAN-13 ORed with every listed format flag.
                int[] formats = new int[]{ Barcode.FORMAT_EAN_8, Barcode.FORMAT_UPC_A, Barcode.FORMAT_UPC_E, Barcode.FORMAT_CODE_128, Barcode.FORMAT_CODE_39, Barcode.FORMAT_QR_CODE };
                int formatMask = Barcode.FORMAT_EAN_13;
                for (int i = 0; i < 6; i++) formatMask |= formats[i];
                final GmsBarcodeScanner scanner = GmsBarcodeScanning.getClient(bridge.activity, new GmsBarcodeScannerOptions.Builder().setBarcodeFormats(formatMask).build());
                // startScan() checks the installed Google Play Services itself: a version without
                // the code scanner module fails the task, which the failure listener reports.
                Task<Barcode> task = scanner.startScan();
                DriveCallback barcodeHandler = new DriveCallback(2, bridge, cb);
                SignInCallback successListener = new SignInCallback(2, barcodeHandler);
                Executor executor = TaskExecutors.MAIN_THREAD;
                task.addOnSuccessListener(executor, successListener);
                ScannerCallback cancelListener = new ScannerCallback(bridge, cb);
                task.addOnCanceledListener(executor, cancelListener);
                ScannerCallback failureListener = new ScannerCallback(bridge, cb);
                task.addOnFailureListener(executor, failureListener);
                return;
            }
            default: {
                // In this branch callbackId holds the URL to open.
                bridge.activity.openExternalUrl(cb);
                return;
            }
        }
    }
}
