/*
 * Probes the classpath by reflection to report whether optional Firebase and ML Kit classes can be
 * loaded, logging each outcome through VinLog so callers can skip ML-based reading when those
 * libraries are absent.
 */
package com.oblato.vinwrapper;

import android.util.Log;

import com.oblato.vinwrapper.direct.util.VinLog;

public class FBDetector {
    @Deprecated
    public static boolean hasFirebaseApp() {
        boolean result;

        try {
            result = null != Class.forName("com.google.firebase.FirebaseApp");
        } catch (ClassNotFoundException e) {
            VinLog.v(Log.getStackTraceString(e));
            result = false;
        }

        VinLog.v("FBDetector: hasFirebaseApp:" + result);
        return result;
    }

    public static boolean canUseFirebaseMLKit() {
        boolean result;

        try {
            boolean barcodeFound = null != Class.forName("com.google.mlkit.vision.barcode.common.Barcode");
            if (barcodeFound) VinLog.v("Barcode dependency found");

            boolean textRecognizerFound = null != Class.forName("com.google.mlkit.vision.text.TextRecognizer");
            if (textRecognizerFound) VinLog.v("TextRecognizer dependency found");

            // Both classes must load for true; a missing one makes Class.forName throw, so the
            // catch, not this line, produces false in that case.
            result = barcodeFound && textRecognizerFound;
        } catch (Exception e) {
            VinLog.v(Log.getStackTraceString(e));
            result = false;
        }

        VinLog.v("FBDetector: canUseFirebaseMLKit:" + result);
        return result;
    }
}
