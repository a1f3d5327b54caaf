package com.google.mlkit.vision.barcode;

/**
 * Stands in for ML Kit's BarcodeScanning.
 */
public class BarcodeScanning {
    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options.formats);
    }
}
