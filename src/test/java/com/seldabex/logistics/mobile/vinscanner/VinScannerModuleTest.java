/*
 * Robolectric tests of VinScannerModule's promise and event flow. JUnit builds new fields for
 * every test, so each test gets a fresh ReactHost whose bridge records into calls. It also gets a
 * resumed host activity as the current activity, and the module that is registered first. Tests
 * start screens with openVinScanner and take the started intent from the host activity. They then
 * answer it through the context's onActivityResult, as the capture and permission screens would.
 */
package com.seldabex.logistics.mobile.vinscanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.facebook.react.bridge.Promise;
import com.oblato.vinwrapper.direct.ui.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VinScannerModuleTest {
    /**
     * Shared by the bridge and by each promise made in open, so events and settlements are
     * recorded in the order they happen.
     */
    private final List<String> calls = new ArrayList<>();
    private final ReactHost host = new ReactHost(calls);
    private final VinScannerModule module = (VinScannerModule) host.modules.get(0);
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Before
    public void resume() {
        host.context.onHostResume(activity);
    }

    /**
     * Returns the screen the module started last, along with the request code that a result must
     * carry.
     */
    private ShadowActivity.IntentForResult open() {
        module.openVinScanner(ReactHost.javaScript(Promise.class, calls));
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void thePackageRegistersBothModules() {
        assertEquals("VinScanner", host.modules.get(0).getName());
        assertEquals("EventEmitter", host.modules.get(1).getName());
    }

    @Test
    public void aGrantedCameraOpensTheCaptureScreenAndResolvesItsVin() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowActivity.IntentForResult capture = open();
        assertEquals(CaptureActivity.ACTION_CAPTURE, capture.intent.getAction());

        host.context.onActivityResult(activity, capture.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(CaptureActivity.CAPTURE_ACTIVITY_VIN, "1HGCM82633A004352"));
        assertEquals(List.of("Promise.resolve[1HGCM82633A004352]"), calls);
    }

    @Test
    public void aCancelledScanRejectsAndAReopenedScannerSettlesTheNewPromise() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        int capture = open().requestCode;
        host.context.onActivityResult(activity, capture, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("Promise.reject[VIN_SCANNER_ERROR, Scanning was cancelled.]"), calls);

        // Tips leave the first promise pending; the scanner opened again answers the second.
        open();
        // The first open's request code also answers the later screens, which relies on each
        // capture screen being started with that same code.
        host.context.onActivityResult(activity, capture, CaptureActivity.RESULT_OPEN_TIPS, null);
        // A separate list shows the resolve goes to the newer promise; calls keeps only the first
        // promise's rejection.
        List<String> reopened = new ArrayList<>();
        module.openVinScanner(ReactHost.javaScript(Promise.class, reopened));
        host.context.onActivityResult(activity, capture, Activity.RESULT_OK,
                new Intent().putExtra(CaptureActivity.CAPTURE_ACTIVITY_VIN, "1HGCM82633A004352"));
        assertEquals(List.of("Promise.resolve[1HGCM82633A004352]"), reopened);
    }

    @Test
    public void noCurrentActivityRejects() {
        // Destroying the host leaves the context without a current activity.
        host.context.onHostDestroy();
        open();

        assertEquals(List.of("Promise.reject[ACTIVITY_ERROR, Current Activity doesn't exist]"), calls);
    }

    @Test
    public void withoutTheCameraThePermissionScreenDecides() {
        // With the camera not granted, the module starts PermissionsActivity instead of the
        // capture screen.
        ShadowActivity.IntentForResult permission = open();
        assertEquals(PermissionsActivity.class.getName(), permission.intent.getComponent().getClassName());
        host.context.onActivityResult(activity, permission.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("Promise.reject[VIN_SCANNER_ERROR, Camera permission is not granted.]"), calls);

        permission = open();
        // A granted answer from the permission screen leads on to the capture screen.
        host.context.onActivityResult(activity, permission.requestCode, Activity.RESULT_OK, null);
        assertEquals(CaptureActivity.ACTION_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void tipsManualEntryAndEmulatorsEmitEvents() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        int capture = open().requestCode;
        // Tips and manual entry settle no promise; each becomes an event for JavaScript.
        host.context.onActivityResult(activity, capture, CaptureActivity.RESULT_OPEN_TIPS, null);
        host.context.onActivityResult(activity, capture, CaptureActivity.RESULT_ENTER_MANUALLY, null);
        // A generic fingerprint marks an emulator. There, opening the scanner emits
        // onEnterVinManually and neither resolves nor rejects the promise.
        ShadowBuild.setFingerprint("generic/sdk/generic");
        module.openVinScanner(ReactHost.javaScript(Promise.class, calls));

        assertEquals(List.of("RCTDeviceEventEmitter.emit[onOpenScanningTips, null]",
                "RCTDeviceEventEmitter.emit[onEnterVinManually, null]",
                "RCTDeviceEventEmitter.emit[onEnterVinManually, null]"), calls);
    }

    @Test
    public void thePermissionScreenFinishesOnTheAnswer() {
        // Created without the camera granted, the screen asks for CAMERA at once.
        ActivityController<PermissionsActivity> asking = Robolectric.buildActivity(PermissionsActivity.class).setup();
        assertEquals(Manifest.permission.CAMERA, shadowOf(asking.get()).getLastRequestedPermission().requestedPermissions[0]);
        // A denial finishes the screen with RESULT_CANCELED, which the module turns into a
        // rejection.
        asking.get().onRequestPermissionsResult(VinScannerModule.VINSCANNER_PERMISSION_REQUEST,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Activity.RESULT_CANCELED, shadowOf(asking.get()).getResultCode());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With the camera already granted, the screen finishes during setup with RESULT_OK.
        PermissionsActivity granted = Robolectric.buildActivity(PermissionsActivity.class).setup().get();
        assertTrue(granted.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(granted).getResultCode());
    }
}
