/*
 * Robolectric tests of the capture screen from frame to result. Each test builds an intent with
 * IntentBuilder flags, opens the screen through Frames, then feeds it camera frames or clicks its
 * buttons and checks how it finishes. Reads pass through the enabled readers and through the
 * native prefix table set before each test. With that table, VINs beginning 1HG or JHM are
 * returned and a 2HG one is not.
 */
package com.oblato.vinwrapper.direct.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.oblato.vinscanner.scanner.NativeVinUtil;
import com.oblato.vinwrapper.R;
import com.oblato.vinwrapper.direct.Frames;
import com.oblato.vinwrapper.direct.ReaderType;
import com.oblato.vinwrapper.direct.Scanner;
import com.oblato.vinwrapper.direct.keyboard.SelectableEditText;
import com.oblato.vinwrapper.direct.keyboard.VinKeyboardControllerTest;
import com.oblato.vinwrapper.direct.keyboard.VinKeyboardView;
import com.seldabex.logistics.mobile.vinscanner.VinScannerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {
    private final CaptureActivity.IntentBuilder builder = new CaptureActivity.IntentBuilder().init(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() {
        NativeVinUtil.setPrefixTable("1HG\nJHM\n");
        // Every reader is switched on before each test, so a test that turns some off does not
        // change the next test's starting state.
        for (ReaderType reader : ReaderType.values()) {
            Scanner.enableReader(reader, true);
        }
    }

    /**
     * A null vin means no result intent is expected at all; otherwise the intent's VIN extra must
     * equal it.
     */
    private static void assertResult(Activity screen, int resultCode, String vin) {
        ShadowActivity shadow = shadowOf(screen);
        assertTrue(screen.isFinishing());
        assertEquals(resultCode, shadow.getResultCode());
        assertEquals(vin, vin == null ? shadow.getResultIntent() : shadow.getResultIntent().getStringExtra(CaptureActivity.CAPTURE_ACTIVITY_VIN));
    }

    @Test
    public void theAppScreenReadsACode39Vin() throws Exception {
        CaptureActivity screen = Frames.open(builder.create());
        // The intent resolves to the app's own VinScannerActivity, a CaptureActivity subclass.
        assertTrue(screen instanceof VinScannerActivity);

        Frames.feed(Frames.barcode(BarcodeFormat.CODE_39, "I1HGCM82633A004352", 0));
        assertResult(screen, Activity.RESULT_OK, "1HGCM82633A004352");
    }

    @Test
    public void theTwoDReaderAloneReadsAQrCode() throws Exception {
        Scanner.enableReader(ReaderType.ONED_READER, false);
        Scanner.enableReader(ReaderType.FB_ML_READER, false);
        CaptureActivity screen = Frames.open(builder.create());

        // A Code 39 frame needs the 1D reader; the next frame comes to the same callback.
        Frames.feed(Frames.barcode(BarcodeFormat.CODE_39, "JHMCM82673A004352", 0));
        assertFalse(screen.isFinishing());
        Frames.feed(Frames.barcode(BarcodeFormat.QR_CODE, "JHMCM82673A004352", 0));
        assertResult(screen, Activity.RESULT_OK, "JHMCM82673A004352");
    }

    @Test
    public void aVinOutsideThePrefixTableIsNotReturned() throws Exception {
        CaptureActivity screen = Frames.open(builder.create());

        // 2HG is not in the table, so the screen stays open.
        Frames.feed(Frames.barcode(BarcodeFormat.CODE_39, "2HGCM82603A004352", 0));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void withoutFlagsTypeVinAsksForManualEntry() throws Exception {
        CaptureActivity screen = Frames.open(builder.create());
        assertEquals(View.GONE, screen.findViewById(R.id.logo).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.tips).getVisibility());

        // Without the keyboard flag, this button closes the screen at once with
        // RESULT_ENTER_MANUALLY and no intent.
        screen.findViewById(R.id.type_vin).performClick();
        assertResult(screen, CaptureActivity.RESULT_ENTER_MANUALLY, null);
    }

    @Test
    public void tipsAndLogoShowWithTheirFlags() throws Exception {
        CaptureActivity screen = Frames.open(builder.setShowTips(true).setShowLogo(true).create());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.logo).getVisibility());

        screen.findViewById(R.id.tips).performClick();
        assertResult(screen, CaptureActivity.RESULT_OPEN_TIPS, null);
    }

    @Test
    public void aVinTypedOnTheKeyboardIsReturned() throws Exception {
        CaptureActivity screen = Frames.open(builder.setShowKeyboard(true).create());
        // With the keyboard flag, the same button keeps the screen open and shows the VIN
        // keyboard.
        screen.findViewById(R.id.type_vin).performClick();
        VinKeyboardView keyboard = VinKeyboardControllerTest.shownKeyboard();

        // A wrong check digit stays on the screen with an error.
        VinKeyboardControllerTest.type(keyboard, "1HGCM82634A004352");
        SelectableEditText field = screen.findViewById(R.id.vin);
        assertNotNull(field.getError());
        assertFalse(screen.isFinishing());

        // A long press offers copy and paste, and selects the text, which delete then clears.
        field.performLongClick();
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.copy));

        // No further click is needed: once the field holds a valid VIN, the screen finishes with
        // it.
        VinKeyboardControllerTest.type(keyboard, "\b1HGCM82633A004352");
        assertResult(screen, Activity.RESULT_OK, "1HGCM82633A004352");
    }
}
