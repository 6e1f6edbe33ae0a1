// Stand-in for ML Kit's GmsBarcodeScannerOptions (play-services-code-scanner): the barcode formats to scan, ORed.
package com.google.mlkit.vision.codescanner;

public class GmsBarcodeScannerOptions {
    private final int barcodeFormats;

    private GmsBarcodeScannerOptions(int barcodeFormats) {
        this.barcodeFormats = barcodeFormats;
    }

    public int getBarcodeFormats() {
        return barcodeFormats;
    }

    public static class Builder {
        private int barcodeFormats;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            int formats = format;
            for (int more : moreFormats) {
                formats |= more;
            }
            this.barcodeFormats = formats;
            return this;
        }

        public GmsBarcodeScannerOptions build() {
            return new GmsBarcodeScannerOptions(barcodeFormats);
        }
    }
}
