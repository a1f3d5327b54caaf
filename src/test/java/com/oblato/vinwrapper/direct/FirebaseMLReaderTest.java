/*
 * Robolectric tests that pass built frames to FirebaseMLReader and check the VINs or failure
 * messages that reach its callbacks. Each test feeds one frame and then runs the main looper, so
 * that the callbacks have run before the assertions.
 */
package com.oblato.vinwrapper.direct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.oblato.vinwrapper.FBDetector;
import com.oblato.vinwrapper.internal.scanner.camera.CameraManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirebaseMLReaderTest {
    private final List<String> found = new ArrayList<>();
    private final List<String> failures = new ArrayList<>();
    private FirebaseMLReader reader;

    @Before
    public void setUp() {
        // The camera is not open, so it reports no rotation and the reader turns frames by 90.
        CameraManager.init(RuntimeEnvironment.getApplication());
        reader = FirebaseMLReader.getInstance();
    }

    private void detect(byte[] frame) {
        // Found VINs and failure messages go into two lists; the third callback is null.
        reader.detectInImage(frame, Frames.WIDTH, Frames.HEIGHT, found::addAll, e -> failures.add(e.getMessage()), null);
        // Idling the main looper runs the callbacks that are posted to it, so found and failures
        // are filled before the test checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsAVinBarcodeWithoutTheImportMark() throws Exception {
        // Checks that the ML kit can be used here, so that an empty result below is not blamed on
        // the detector.
        assertTrue(FBDetector.canUseFirebaseMLKit());
        detect(Frames.barcode(BarcodeFormat.CODE_39, "I1HGCM82633A004352", 90));

        // The leading import mark "I" is removed before the VIN is reported.
        assertEquals(List.of("1HGCM82633A004352"), found);
        assertEquals("1HGCM82633A004352", reader.getLastDetectedVin());
    }

    @Test
    public void fallsBackToPrintedText() {
        detect(Frames.text("VIN 1HGCM82633A004352", 90));

        assertEquals(List.of("1HGCM82633A004352"), found);
    }

    @Test
    public void nothingValidFails() {
        // A frame with nothing drawn on it, so no VIN can be found.
        detect(Frames.frame(90, g -> { }));

        assertEquals(List.of("No recognized vins"), failures);
        assertTrue(found.isEmpty());
        // After a failure the reader is free again, so CaptureActivity can start another detection
        // on its next frame.
        assertFalse(reader.isDetectionIsProgress());
    }
}
