/*
 * Runs one whole scan as a demonstration: it asserts nothing and prints what happens. A prefix
 * server starts, ReactHost builds the module, and the enqueued sync is run by hand. The capture
 * screen is opened from the module's request and fed one barcode frame. Its result is then handed
 * back to the module, whose promise call ReactHost prints.
 */
package com.seldabex.logistics.mobile.vinscanner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.Promise;
import com.google.zxing.BarcodeFormat;
import com.oblato.vinwrapper.direct.Frames;
import com.oblato.vinwrapper.direct.PrefixTable;
import com.oblato.vinwrapper.direct.ui.CaptureActivity;
import com.oblato.vinwrapper.internal.scanner.ScannerService;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.file.Paths;
import java.util.ArrayList;

import prefixserver.PrefixServer;

/**
 * The start: does what React Native and the phone do around the module, with the stub prefix
 * server on port 80, and scans a Code 39 barcode of -Dvin. Everything else is the project's code.
 */
@RunWith(RobolectricTestRunner.class)
public class VinScannerExample {
    @Test
    public void scan() throws Exception {
        HttpServer server = PrefixServer.start(80, Paths.get("stubs/prefixes.txt"));
        try {
            ReactHost host = new ReactHost(new ArrayList<>());
            VinScannerModule module = (VinScannerModule) host.modules.get(0);
            Activity app = Robolectric.buildActivity(Activity.class).setup().get();
            // Makes the activity the current one; without it, openVinScanner rejects with
            // ACTIVITY_ERROR.
            host.context.onHostResume(app);

            // JavaScript starts the module; Android then runs the sync job that it enqueued.
            module.initVinScanner();
            ReflectionHelpers.callInstanceMethod(Robolectric.setupService(ScannerService.class), "onHandleWork",
                    ClassParameter.from(Intent.class, new Intent("scanner:sync")
                            .putExtra("scanner:server", VinScannerModule.VIN_PREFIX_SERVER)));
            // The table is printed on one line. If nothing was cached for this server,
            // getPrefixTable returns null and this throws.
            System.out.println("Prefix table synced: " + new PrefixTable(app).getPrefixTable(VinScannerModule.VIN_PREFIX_SERVER).replace("\n", " "));

            // With the camera granted, the module opens the capture screen directly instead of the
            // permission screen.
            shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA);
            module.openVinScanner(ReactHost.javaScript(Promise.class, new ArrayList<>()));
            ShadowActivity.IntentForResult request = shadowOf(app).getNextStartedActivityForResult();
            CaptureActivity screen = Frames.open(request.intent);
            Frames.feed(Frames.barcode(BarcodeFormat.CODE_39, System.getProperty("vin", "1HGCM82633A004352"), 0));

            if (screen.isFinishing()) {
                // Hands the screen's result back as React Native would, which settles the promise
                // and prints it.
                host.context.onActivityResult(app, request.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
            } else {
                System.out.println("The capture screen read nothing; the promise is still pending.");
            }
        } finally {
            // Port 80 is freed whatever happens.
            server.stop(0);
        }
    }
}
