/*
 * Exposes the library's CaptureActivity under this app's package; onCreate only delegates and adds
 * no behaviour.
 */
package com.seldabex.logistics.mobile.vinscanner;

import android.os.Bundle;

import com.oblato.vinwrapper.direct.ui.CaptureActivity;

public class VinScannerActivity extends CaptureActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
