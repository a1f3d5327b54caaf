package com.google.mlkit.vision.barcode.common;

/**
 * Stands in for ML Kit's Barcode: the formats that the reader asks for, and the value read.
 */
public class Barcode {
    public static final int FORMAT_CODE_128 = 1;
    public static final int FORMAT_CODE_39 = 2;
    public static final int FORMAT_QR_CODE = 256;

    private final String displayValue;

    public Barcode(String displayValue) {
        this.displayValue = displayValue;
    }

    public String getDisplayValue() {
        return displayValue;
    }
}
