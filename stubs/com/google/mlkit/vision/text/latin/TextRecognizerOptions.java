package com.google.mlkit.vision.text.latin;

/**
 * Stands in for ML Kit's Latin text options.
 */
public class TextRecognizerOptions {
    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();
}
