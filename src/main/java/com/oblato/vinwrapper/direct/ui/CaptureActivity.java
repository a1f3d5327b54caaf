/*
 * onCreate wires the views and registers for the preview surface; surfaceCreated and onResume open
 * the camera and ask for one frame. Each onPreviewFrame runs the enabled barcode readers and then,
 * if needed, the ML reader, and asks for the next frame only when nothing was accepted, so frames
 * are read one at a time until accept finishes the screen. The same accept also checks a VIN typed
 * into vinField once it reaches 17 characters. onPause hides the keyboard and closes the camera,
 * and surfaceHolder, set and cleared by the surface callbacks, decides whether onResume can reopen
 * it.
 */
package com.oblato.vinwrapper.direct.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.oblato.vinscanner.scanner.NativeVinUtil;
import com.oblato.vinwrapper.R;
import com.oblato.vinwrapper.direct.FirebaseMLReader;
import com.oblato.vinwrapper.direct.ReaderType;
import com.oblato.vinwrapper.direct.Scanner;
import com.oblato.vinwrapper.direct.keyboard.SelectableEditText;
import com.oblato.vinwrapper.direct.keyboard.VinKeyboardController;
import com.oblato.vinwrapper.direct.util.VinLog;
import com.oblato.vinwrapper.direct.util.VinUtil;
import com.oblato.vinwrapper.internal.scanner.camera.CameraManager;

import java.io.IOException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

/**
 * The capture screen: reads the camera's frames with the enabled readers until one gives a VIN
 * that passes, and returns it. The app opens it through IntentBuilder.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Extra key for the VIN that finishWith puts in the result intent on RESULT_OK.
     */
    public static final String CAPTURE_ACTIVITY_VIN = "com.oblato.vinwrapper.CAPTURE_ACTIVITY_VIN";
    /**
     * Result codes that finishWith returns with no data, for the tips button and for manual entry.
     */
    public static final int RESULT_OPEN_TIPS = 1879048192;
    public static final int RESULT_ENTER_MANUALLY = 1879048193;
    // The app's subclass of this screen declares this action in its manifest.
    public static final String ACTION_CAPTURE = "com.oblato.vinwrapper.action.CAPTURE";
    /**
     * Extras that IntentBuilder writes; when one is missing the screen treats it as false or null.
     */
    private static final String EXTRA_SHOW_KEYBOARD = "com.oblato.vinwrapper.SHOW_KEYBOARD";
    private static final String EXTRA_SHOW_TIPS = "com.oblato.vinwrapper.SHOW_TIPS";
    private static final String EXTRA_SHOW_LOGO = "com.oblato.vinwrapper.SHOW_LOGO";
    private static final String EXTRA_SERVER = "com.oblato.vinwrapper.SERVER";

    /**
     * One reader for the 1D formats and one for the 2D formats, each kept for the life of the
     * screen and reset after each decode.
     */
    private final MultiFormatReader oneDReader = reader(BarcodeFormat.CODE_39, BarcodeFormat.CODE_128);
    private final MultiFormatReader twoDReader = reader(BarcodeFormat.QR_CODE, BarcodeFormat.DATA_MATRIX);
    /**
     * Can be null, and onPreviewFrame checks for that before using it.
     */
    private FirebaseMLReader mlReader;
    /**
     * Non-null only between surfaceCreated and surfaceDestroyed, which tells onResume whether it
     * can start the camera.
     */
    private SurfaceHolder surfaceHolder;
    private SelectableEditText vinField;
    /**
     * Null until typeVin first shows the keyboard.
     */
    private VinKeyboardController keyboard;

    public static class IntentBuilder {
        private Intent intent;

        /**
         * Must be called before the setters, because each of them writes into this intent;
         * setPackage keeps the intent inside the app whose manifest declares the action.
         */
        public IntentBuilder init(Context context) {
            intent = new Intent(ACTION_CAPTURE).setPackage(context.getPackageName());
            return this;
        }

        public IntentBuilder setShowKeyboard(boolean show) {
            intent.putExtra(EXTRA_SHOW_KEYBOARD, show);
            return this;
        }

        public IntentBuilder setShowTips(boolean show) {
            intent.putExtra(EXTRA_SHOW_TIPS, show);
            return this;
        }

        public IntentBuilder setShowLogo(boolean show) {
            intent.putExtra(EXTRA_SHOW_LOGO, show);
            return this;
        }

        public IntentBuilder setServer(String server) {
            intent.putExtra(EXTRA_SERVER, server);
            return this;
        }

        public Intent create() {
            return intent;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture_activity);
        Intent intent = getIntent();

        String server = intent.getStringExtra(EXTRA_SERVER);
        // With no factory yet Scanner is initialized with the server; otherwise only the prefixes
        // for that server are queried and updated.
        if (Scanner.factory() == null) {
            Scanner.initialize(getApplication(), server);
        } else {
            Scanner.queryAndUpdatePrefixes(this, server);
        }
        // Only the first call creates the manager, on the application context, so later screens
        // reuse it.
        CameraManager.init(this);
        mlReader = FirebaseMLReader.getInstance();

        findViewById(R.id.logo).setVisibility(intent.getBooleanExtra(EXTRA_SHOW_LOGO, false) ? View.VISIBLE : View.GONE);
        View tips = findViewById(R.id.tips);
        tips.setVisibility(intent.getBooleanExtra(EXTRA_SHOW_TIPS, false) ? View.VISIBLE : View.GONE);
        tips.setOnClickListener(v -> finishWith(RESULT_OPEN_TIPS, null));
        findViewById(R.id.type_vin).setOnClickListener(v -> typeVin());

        vinField = findViewById(R.id.vin);
        vinField.setOnLongClickListener(v -> {
            vinField.showCopyPastePopup();
            return true;
        });
        vinField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // A full-length VIN that passes both checks finishes the screen right away; one
                // that fails shows the error instead.
                if (s.length() == 17 && !accept(s.toString())) {
                    vinField.setError(getString(R.string.invalid_vin));
                }
            }
        });

        ((SurfaceView) findViewById(R.id.preview)).getHolder().addCallback(this);
    }

    private void typeVin() {
        // Without the keyboard extra the app handles manual entry itself, and the screen just
        // finishes with RESULT_ENTER_MANUALLY.
        if (!getIntent().getBooleanExtra(EXTRA_SHOW_KEYBOARD, false)) {
            finishWith(RESULT_ENTER_MANUALLY, null);
        } else if (keyboard == null || keyboard.isDismissed()) {
            vinField.setVisibility(View.VISIBLE);
            vinField.requestFocus();
            keyboard = VinKeyboardController.showKeyboard(getWindow(), vinField);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the first resume the surface does not exist yet and surfaceCreated starts the camera
        // instead; a second open is harmless because CameraManager.open returns early when a
        // camera is already open.
        if (surfaceHolder != null) {
            startCamera();
        }
    }

    @Override
    protected void onPause() {
        if (keyboard != null) {
            keyboard.dismiss();
        }
        // Closing also clears any pending one-shot frame callback, so no frame arrives after the
        // pause.
        CameraManager.get().close();
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        startCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
    }

    private void startCamera() {
        try {
            CameraManager.get().open(surfaceHolder);
            requestFrame();
        } catch (IOException | RuntimeException e) {
            VinLog.e("camera failed: " + e);
        }
    }

    private void requestFrame() {
        // Once the screen is finishing no further frame is asked for, which ends the read loop.
        if (!isFinishing()) {
            CameraManager.get().requestFrame(this);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        // PlanarYUVLuminanceSource reads the luminance plane at the start of the preview buffer,
        // using the whole frame with no crop and no mirroring.
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new PlanarYUVLuminanceSource(
                data, size.width, size.height, 0, 0, size.width, size.height, false)));

        // The 1D reader goes first and the 2D reader runs only if that fails; an accepted VIN
        // returns without asking for another frame, because the screen is finishing.
        if ((Scanner.isReaderEnabled(ReaderType.ONED_READER) && accept(decode(oneDReader, bitmap)))
                || (Scanner.isReaderEnabled(ReaderType.TWOD_READER) && accept(decode(twoDReader, bitmap)))) {
            return;
        }

        // Only one ML detection runs at a time; while one is in progress this frame is skipped and
        // the next one is requested.
        if (mlReader != null && Scanner.isReaderEnabled(ReaderType.FB_ML_READER) && !mlReader.isDetectionIsProgress()) {
            mlReader.detectInImage(data, size.width, size.height, vins -> {
                // Only the first VIN in the list is tried; if it is rejected, or if detection
                // fails, another frame is requested.
                if (!accept(vins.get(0))) {
                    requestFrame();
                }
            }, e -> requestFrame(), this::requestFrame);
        } else {
            requestFrame();
        }
    }

    private static MultiFormatReader reader(BarcodeFormat... formats) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(formats));
        // TRY_HARDER makes zxing spend more time on each frame to find a code, and the format list
        // keeps each reader to its own formats.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        return reader;
    }

    private static String decode(MultiFormatReader reader, BinaryBitmap bitmap) {
        try {
            // decodeWithState keeps the hints between calls, and the finally block resets the
            // reader whether or not a code was found.
            return reader.decodeWithState(bitmap).getText();
        } catch (NotFoundException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    /** Ends the screen with the value when it is a VIN that both checks accept. */
    private boolean accept(String value) {
        // An 18-character value that starts with "I" loses that first character, so
        // "I1HGCM82633A004352" is checked as "1HGCM82633A004352"; a null value fails
        // VinUtil.isValid.
        String vin = VinUtil.getFBCorrectionIfNeeded(value);
        // isFinishing stops a second result from a later frame or an edit once the screen is
        // already closing.
        if (isFinishing() || !VinUtil.isValid(vin) || !NativeVinUtil.isValidVin(vin)) {
            return false;
        }
        finishWith(RESULT_OK, vin);
        return true;
    }

    private void finishWith(int resultCode, String vin) {
        // Only a VIN gets a data intent; the tips and manual-entry results carry none.
        setResult(resultCode, vin == null ? null : new Intent().putExtra(CAPTURE_ACTIVITY_VIN, vin));
        finish();
    }
}
