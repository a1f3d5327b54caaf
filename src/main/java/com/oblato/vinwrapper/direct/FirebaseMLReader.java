/*
 * Reads a VIN from one NV21 camera frame with ML Kit: the barcode scanner runs first, and only
 * when no decoded value passes both VIN checks does the same image go to the text recognizer,
 * whose words are cleaned into a 17-character candidate. Outcomes reach callers through the
 * listeners passed to detectInImage, while lastDetectedVin and the in-progress flag are volatile
 * state written from the task callbacks. Instances come only from the getInstance factories, which
 * return null when the ML Kit classes cannot be loaded, so callers must check for null.
 */
package com.oblato.vinwrapper.direct;

import android.text.TextUtils;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.oblato.vinscanner.scanner.NativeVinUtil;
import com.oblato.vinwrapper.FBDetector;
import com.oblato.vinwrapper.direct.util.VinLog;
import com.oblato.vinwrapper.direct.util.VinUtil;
import com.oblato.vinwrapper.internal.scanner.camera.CameraManager;

import java.util.ArrayList;
import java.util.List;


public class FirebaseMLReader {
    /**
     * Built by initDetector; detectInImage rebuilds it with the default formats if it is still
     * null.
     */
    private volatile BarcodeScanner detector;
    private volatile TextRecognizer textRecognizer;
    /**
     * Set true when detectInImage starts and cleared by the callbacks that end a detection, so it
     * reads true while a frame's barcode or text task is pending.
     */
    private volatile boolean detectionIsProgress;
    /**
     * Holds the VIN from the last successful frame; reset to null on failure, cancellation, a
     * frame with no VIN, or re-initialization.
     */
    private volatile String lastDetectedVin;
    private static final boolean IS_TEXT_DETECTOR_ENABLED = true;


    /**
     * Returns null instead of constructing when the barcode or text recognizer classes are
     * missing, so the ML Kit clients are only built when the libraries load.
     */
    public static FirebaseMLReader getInstance() {
        if ( FBDetector.canUseFirebaseMLKit() ) {
            return new FirebaseMLReader();
        } else {
            return null;
        }
    }

    private FirebaseMLReader() {
        initDetectorWithDefaultCodes();
    }

    /**
     * Same availability check as the no-argument factory, but the scanner accepts only the given
     * Barcode.FORMAT_* constants.
     */
    public static FirebaseMLReader getInstance( int theBarcodeFormat, int... otherFormats ) {
        if ( FBDetector.canUseFirebaseMLKit() ) {
            return new FirebaseMLReader( theBarcodeFormat, otherFormats );
        } else {
            return null;
        }
    }

    private FirebaseMLReader( int theBarcodeFormat, int... otherFormats ) {
        initDetector( theBarcodeFormat, otherFormats );
    }

    private void initDetectorWithDefaultCodes() {
        initDetector( Barcode.FORMAT_QR_CODE, Barcode.FORMAT_CODE_128, Barcode.FORMAT_CODE_39 );
    }

    private void initDetector( int theBarcodeFormat, int... otherFormats ) {
        // Replaces any previous scanner client and also resets lastDetectedVin to null.
        detector = BarcodeScanning.getClient(new BarcodeScannerOptions.Builder().setBarcodeFormats(theBarcodeFormat, otherFormats).build());
        lastDetectedVin = null;
    }

    public String getLastDetectedVin() { return lastDetectedVin; }
    public void clearLastDetectedBarcode() { lastDetectedVin = null; }

    /**
     * Starts barcode scanning of one frame and returns that ML Kit task. The returned task
     * completes with the barcode step, before any text fallback finishes, so callers should rely
     * on the listeners: successListener gets a one-entry list with the VIN, failureListener gets
     * an Exception when neither stage yields a VIN or scanning fails, and cancelListener fires
     * when the barcode task is canceled.
     */
    public Task<List<Barcode>> detectInImage( final byte[] imageData, final int imageWidth, final int imageHeight,
                               final OnSuccessListener<List<String>> successListener,
                               final OnFailureListener failureListener,
                               final OnCanceledListener cancelListener ) {
        // Set before any work so isDetectionIsProgress reports true from the moment of the call.
        detectionIsProgress = true;
        if ( detector == null ) {
            initDetectorWithDefaultCodes();
        }

        // Rotate by 90 degrees only when the camera reports no rotation
        InputImage imageForScanning = InputImage.fromByteArray(imageData, imageWidth, imageHeight,
                (CameraManager.get().getDegrees() == 0 ? 90 : 0), InputImage.IMAGE_FORMAT_NV21);

        return detector.process(imageForScanning)
                .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                    @Override
                    public void onSuccess(List<Barcode> barcodes) {
                        List<String> validVinsList = new ArrayList<>();

                        if ( barcodes != null && barcodes.size() > 0 ) {
                            for ( Barcode oneVinBarcode : barcodes ) {
                                // The display value is passed through
                                // VinUtil.getFBCorrectionIfNeeded before validation, so the stored
                                // VIN is the corrected string, not the raw barcode text.
                                String oneDetectedBarcodeValue =
                                        VinUtil.getFBCorrectionIfNeeded(oneVinBarcode.getDisplayValue());

                                // Both checks must accept the value; a barcode failing either is
                                // skipped and the next one is tried.
                                if ( VinUtil.isValid(oneDetectedBarcodeValue) &&
                                        NativeVinUtil.isValidVin(oneDetectedBarcodeValue) ) {

                                    validVinsList.add(oneDetectedBarcodeValue);
                                    // Stops at the first valid VIN, so the list handed to
                                    // successListener never holds more than one entry even when
                                    // several barcodes decode.
                                    break;
                                }
                            }
                        }

                        if ( validVinsList.size() > 0 ) {
                            lastDetectedVin = validVinsList.get( 0 );
                            detectionIsProgress = false;

                            if ( successListener != null ) {
                                successListener.onSuccess( validVinsList );
                            }
                        } else {
                            VinLog.e("fbml detector:no valid vins");
                            // On a barcode miss the same InputImage is passed to text recognition;
                            // failure is reported only after the text stage fails or yields no
                            // guess.
                            if ( IS_TEXT_DETECTOR_ENABLED ) {
                                VinLog.e("try text detection");
                                // One recognizer client serves every barcode miss.
                                if ( textRecognizer == null ) {
                                    textRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
                                }
                                textRecognizer.process(imageForScanning)
                                        .addOnSuccessListener(new OnSuccessListener<Text>() {
                                            @Override
                                            public void onSuccess(Text texts) {
                                                VinLog.e("text detector: success! = " + texts.getText());

                                                // Returns the first recognized element that cleans
                                                // up to a valid 17-character VIN, or null when none
                                                // does.
                                                String guessedVin = getMostProbableVinFromText(texts);
                                                if (!TextUtils.isEmpty(guessedVin)) {
                                                    VinLog.e("FB_TAG", "guessedVin = " + guessedVin);

                                                    lastDetectedVin = guessedVin;
                                                    // validVinsList is still empty here because the
                                                    // barcode loop found nothing, so the guessed VIN
                                                    // becomes its only entry.
                                                    validVinsList.add(guessedVin);
                                                    detectionIsProgress = false;
                                                    if (successListener != null) {
                                                        successListener.onSuccess(validVinsList);
                                                    }
                                                } else {
                                                    lastDetectedVin = null;
                                                    detectionIsProgress = false;

                                                    if (failureListener != null) {
                                                        // The recognizer itself succeeded; an empty guess is
                                                        // reported as failure with a fixed message.
                                                        failureListener.onFailure(new Exception( "No recognized vins" ));
                                                    }
                                                }
                                            }
                                        }).addOnFailureListener(new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception e) {
                                                VinLog.e("text detector: onfaiulre = " + e.getMessage());
                                                lastDetectedVin = null;
                                                detectionIsProgress = false;

                                                if (failureListener != null) {
                                                    // The recognizer's own exception is replaced by the
                                                    // same generic message used for an empty guess, so
                                                    // callers see one failure shape for both cases.
                                                    failureListener.onFailure(new Exception( "No recognized vins" ));
                                                }
                                            }
                                        });
                            } else {
                                lastDetectedVin = null;
                                detectionIsProgress = false;

                                if ( failureListener != null ) {
                                    failureListener.onFailure( new Exception( "No recognized vins" ) );
                                }
                            }
                        }
                    } 
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        VinLog.e("fbml detector: failure: " + e.getMessage());
                        lastDetectedVin = null;
                        detectionIsProgress = false;

                        if ( failureListener != null ) {
                            // Barcode-stage failures pass the original ML Kit exception through
                            // unchanged, unlike the text stage.
                            failureListener.onFailure( e );
                        }
                    }
                })
                .addOnCanceledListener(new OnCanceledListener() {
                    @Override
                    public void onCanceled() {
                        // Reached only when the barcode task is canceled; cancelListener is not
                        // called from the text stage.
                        VinLog.e("fbml detector: canceled: ");
                        lastDetectedVin = null;
                        detectionIsProgress = false;

                        if (cancelListener != null) {
                            cancelListener.onCanceled();
                        }
                    }
                });
    }

    /**
     * Visits block, line and element in reading order and returns the first element that becomes a
     * valid VIN after cleaning, or null. Elements are tested one at a time and never joined, so a
     * VIN split across two elements is not found.
     */
    private String getMostProbableVinFromText(Text texts) {
        if (texts != null && texts.getTextBlocks() != null) {
            for (Text.TextBlock oneTextBlock : texts.getTextBlocks()) {
                if (oneTextBlock.getLines() != null) {
                    for (Text.Line oneTextLine : oneTextBlock.getLines()) {
                        if (oneTextLine.getElements() != null) {
                            for (Text.Element oneTextRecognizedElement : oneTextLine.getElements()) {
                                if (oneTextRecognizedElement != null) {
                                    // Uppercases and drops everything but A-Z and 0-9, e.g. "vin:
                                    // 1hg-cm82633a004352" becomes "VIN1HGCM82633A004352".
                                    String cleanedString = oneTextRecognizedElement.getText()
                                            .toUpperCase().replaceAll("[^A-Z0-9]", "");

                                    // Strip a leading "VIN" label, including common misreadings of it
                                    if (cleanedString.startsWith("VIN") || cleanedString.startsWith("VLN") || cleanedString.startsWith("V1N") ||
                                            cleanedString.startsWith("VIM") || cleanedString.startsWith("VLM") || cleanedString.startsWith("V1M") ||
                                            cleanedString.startsWith("UIN") || cleanedString.startsWith("ULN") || cleanedString.startsWith("U1N")) {

                                        // Example: "VIN1HGCM82633A004352" (20 characters) loses
                                        // its three-letter prefix, leaving the 17-character VIN.
                                        cleanedString = cleanedString.substring(3);
                                    } else {
                                        // Treated as a label missing its first letter when 17
                                        // characters would remain; else it may be a VIN's own start.
                                        if ((cleanedString.startsWith("IN") || cleanedString.startsWith("LN")) && cleanedString.length() == 19) {
                                            // E.g. "IN" followed by 17 characters (19 in total)
                                            // leaves those 17, while a 17-character string
                                            // starting with "IN" is kept whole.
                                            cleanedString = cleanedString.substring(2);
                                        } else {
                                            // Same rule for a lone "N": 18 characters shrink to
                                            // 17, and any other length keeps the "N".
                                            if (cleanedString.startsWith("N") && cleanedString.length() == 18){
                                                cleanedString = cleanedString.substring(1);
                                            }
                                        }
                                    }

                                    String fixedString = cleanedString.replace("I", "1")
                                            .replace("O", "0").replace("Q", "0");

                                    // A 17-character result that VinUtil.isValid accepts ends the
                                    // search; NativeVinUtil.isValidVin is not applied on this
                                    // path, unlike barcode values.
                                    if (fixedString.length() == 17 && VinUtil.isValid(fixedString)) {
                                        VinLog.e("FB_TAG", "========text vin found = " + fixedString);
                                        VinLog.e("========text vin found = " + fixedString);
                                        return fixedString;
                                    }

                                }
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Reads the volatile flag: true from a detectInImage call until one of its ending callbacks
     * clears it.
     */
    public boolean isDetectionIsProgress(){
        return detectionIsProgress;
    }
}
