/*
 * Starts with a check of the camera permission and asks the user only when it is missing. It
 * always finishes itself with the outcome as its result.
 */
package com.seldabex.logistics.mobile.vinscanner;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Asks for the camera and finishes RESULT_OK when it is granted, RESULT_CANCELED when not.
 */
public class PermissionsActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the permission is already granted the screen finishes at once and shows no dialog.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            setResult(RESULT_OK);
            finish();
        } else {
            // The request code is VinScannerModule's constant, and onRequestPermissionsResult
            // responds only to that code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    VinScannerModule.VINSCANNER_PERMISSION_REQUEST);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == VinScannerModule.VINSCANNER_PERMISSION_REQUEST) {
            // grantResults is empty when the request was interrupted, and that counts as refused.
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            setResult(granted ? RESULT_OK : RESULT_CANCELED);
            finish();
        }
    }
}
