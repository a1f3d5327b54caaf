/*
 * Exposes the VIN scanner to React Native under the name VinScanner. openVinScanner resolves a JS
 * promise with the scanned VIN, first routing through a camera-permission screen when needed,
 * while emulators and the capture screen's manual-entry and tips buttons are reported as emitted
 * events instead. Results come back through onActivityResult, which the module registers for in
 * initialize and tells apart by the two request codes. The pending promise is a single field
 * shared by these callbacks and set to null once settled.
 */
package com.seldabex.logistics.mobile.vinscanner;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.seldabex.logistics.mobile.eventemmiter.EventEmitterModule;
import com.oblato.vinwrapper.direct.Scanner;
import com.oblato.vinwrapper.direct.ui.CaptureActivity;

/**
 * Bridge class between React Native and Android
 */

public class VinScannerModule extends ReactContextBaseJavaModule implements ActivityEventListener {
    private static final String ACTIVITY_ERROR = "ACTIVITY_ERROR";
    private static final String VIN_SCANNER_ERROR = "VIN_SCANNER_ERROR";
    /**
     * These request codes let onActivityResult tell the capture screen's result from the
     * permission screen's.
     */
    private static final int REQ_VIN_CAPTURE = 256;
    private static final int PERMISSIONS_ACTIVITY = 260;
    static final int VINSCANNER_PERMISSION_REQUEST = 259;
    private Promise scannerPromise;
    /**
     * Static, so the context from the most recently constructed module is the one every instance
     * uses.
     */
    private static ReactApplicationContext reactContext;

    public static final String VIN_PREFIX_SERVER = "api.vin-prefixes.example";

    /**
     * True when any build property matches a known emulator signature, e.g. a fingerprint starting
     * with "generic"; openVinScanner then skips the camera.
     */
    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MODEL.contains("sdk_gphone_x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || Build.PRODUCT.equals("google_sdk");
    }

    @Override
    public void initialize() {
        super.initialize();
        // Without this registration onActivityResult would never receive the capture or permission
        // results.
        getReactApplicationContext().addActivityEventListener(this);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        // Unregisters so the destroyed context no longer calls back into this module.
        getReactApplicationContext().removeActivityEventListener(this);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_VIN_CAPTURE) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    if (scannerPromise != null) {
                        // The VIN arrives in the extra named
                        // com.oblato.vinwrapper.CAPTURE_ACTIVITY_VIN; the field is set to null
                        // after settling so a later result cannot settle the same promise twice.
                        scannerPromise.resolve(data.getStringExtra("com.oblato.vinwrapper.CAPTURE_ACTIVITY_VIN"));
                        scannerPromise = null;
                    }
                    break;
                // Back navigation ends the scan without a VIN.
                case Activity.RESULT_CANCELED:
                    if (scannerPromise != null) {
                        scannerPromise.reject(VIN_SCANNER_ERROR, "Scanning was cancelled.");
                        scannerPromise = null;
                    }
                    break;
                // Manual entry and tips only emit events; scannerPromise stays set and unsettled.
                case CaptureActivity.RESULT_ENTER_MANUALLY:
                    onEnterVinManually();
                    break;
                case CaptureActivity.RESULT_OPEN_TIPS:
                    onOpenTips();
                    break;
            }
        } else if (requestCode == PERMISSIONS_ACTIVITY) {
            if (resultCode == Activity.RESULT_OK) {
                // The permission screen returned OK, so the capture screen opens for the same
                // pending promise.
                openVinScanner();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (scannerPromise != null) {
                    scannerPromise.reject(VIN_SCANNER_ERROR, "Camera permission is not granted.");
                    scannerPromise = null;
                }
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    VinScannerModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @ReactMethod
    public void initVinScanner() {
        // Scanner.initialize already queries with its default server and a forced sync. Both
        // constants hold the same host, so the second call forces no sync, but it still queues the
        // service if no table is cached yet.
        Scanner.initialize((Application) reactContext.getApplicationContext());
        Scanner.queryAndUpdatePrefixes(reactContext.getApplicationContext(),
                VIN_PREFIX_SERVER);
    }

    @ReactMethod
    public void openVinScanner(Promise promise) {
        Activity currentActivity = getCurrentActivity();
        if(currentActivity == null){
            promise.reject(ACTIVITY_ERROR, "Current Activity doesn't exist");
            return;
        }

        // A later call replaces a promise that is still pending, so the new caller receives the
        // result.
        scannerPromise = promise;

        // On an emulator the camera is skipped and a manual-entry event is emitted; the promise
        // stays pending.
        if (isEmulator()) {
            onEnterVinManually();
        } else {
            int cameraPermissionCheck = ContextCompat.checkSelfPermission(currentActivity, "android.permission.CAMERA");
            if (cameraPermissionCheck == PackageManager.PERMISSION_GRANTED) {
                openVinScanner();
            } else {
                openPermissionsActivity();
            }
        }
    }

    private void openPermissionsActivity() {
        Activity currentActivity = getCurrentActivity();
        if(currentActivity == null){
            // scannerPromise was just set by openVinScanner(Promise), the only caller here, so it
            // is non-null at this point.
            scannerPromise.reject(ACTIVITY_ERROR, "Current Activity doesn't exist");
            return;
        }
        try {
            currentActivity.startActivityForResult(new Intent(reactContext, PermissionsActivity.class), PERMISSIONS_ACTIVITY);
        } catch (Exception ex) {
            scannerPromise.reject(VIN_SCANNER_ERROR, ex);
            scannerPromise = null;
        }
    }

    private void openVinScanner() {
        try {
            // If getCurrentActivity returns null here, the resulting exception is caught below and
            // rejects the promise.
            getCurrentActivity().startActivityForResult(new CaptureActivity.IntentBuilder()
                    .init(reactContext)
                    .setShowKeyboard(true)
                    .setShowTips(true)
                    .setShowLogo(true)
                    .setServer(VIN_PREFIX_SERVER)
                    .create(), REQ_VIN_CAPTURE);
        } catch (Exception ex) {
            scannerPromise.reject(VIN_SCANNER_ERROR, ex);
            scannerPromise = null;
        }
    }

    private void onOpenTips() {
        // Delivered to JS as an event through EventEmitterModule rather than through the promise.
        EventEmitterModule.emitEvent("onOpenScanningTips");
    }

    private void onEnterVinManually() {
        EventEmitterModule.emitEvent("onEnterVinManually");
    }

    @Override
    public String getName() {
        return "VinScanner";
    }
}
