/*
 * Robolectric tests of the on-screen VIN keyboard. Before each test a bare activity hosts an
 * upper-case field, and showKeyboard attaches the keyboard to it. The popup's keyboard view is
 * then laid out at a fixed size, so type can touch keys by coordinates. shownKeyboard and type are
 * public and static, and CaptureActivityTest uses them too.
 */
package com.oblato.vinwrapper.direct.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.InputType;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.oblato.vinwrapper.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VinKeyboardControllerTest {
    private EditText field;
    private VinKeyboardController controller;
    private VinKeyboardView keyboard;

    @Before
    public void showKeyboard() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        field = new EditText(activity);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        activity.setContentView(field);
        controller = VinKeyboardController.showKeyboard(activity.getWindow(), field);

        keyboard = shownKeyboard();
    }

    /** The keyboard last shown, laid out 200 px wide: a plain key is 20 px, each of its 4 rows 20 px high. */
    public static VinKeyboardView shownKeyboard() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        VinKeyboardView keyboard = popup.getContentView().findViewById(R.id.keyboard);
        keyboard.layout(0, 0, 200, 80);
        return keyboard;
    }

    /** Touches the key of each character; a backspace is the delete key. */
    public static void type(VinKeyboardView keyboard, String keys) {
        String[] rows = {"1234567890", "QWERTYUIOP", "ASDFGHJKL", "ZXCVBNM\b"};
        // Each indent is the x of the centre of the row's first key. The third and fourth rows
        // start 10 and 30 px in, so their first centres are 20 and 40.
        int[] indents = {10, 10, 20, 40};
        for (char key : keys.toCharArray()) {
            for (int r = 0; r < rows.length; r++) {
                int i = rows[r].indexOf(key);
                if (i >= 0) {
                    // For example, H is index 5 of the third row and is touched at x = 20 + 100 =
                    // 120, y = 50. A character on no row sends no touch at all.
                    int x = indents[r] + 20 * i;
                    keyboard.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 20 * r + 10, 0));
                    keyboard.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 20 * r + 10, 0));
                }
            }
        }
    }

    @Test
    public void keysTypeAndDelete() {
        type(keyboard, "1HG");
        assertEquals("1HG", field.getText().toString());

        type(keyboard, "\b");
        assertEquals("1H", field.getText().toString());
    }

    @Test
    public void onlyCheckDigitsInPlaceNineAndNeverI() {
        field.setText("1HGCM82");
        // Puts the cursor after the seventh character, so typed keys append.
        field.setSelection(7);
        // After the 8th character a letter is refused, X is not, and I never is.
        type(keyboard, "6A");
        assertEquals("1HGCM826", field.getText().toString());

        type(keyboard, "XIA");
        assertEquals("1HGCM826XA", field.getText().toString());
    }

    @Test
    public void dismissStopsTyping() {
        controller.dismiss();
        // The keyboard view is still reachable after dismiss, so the touches are still dispatched
        // to it, yet nothing reaches the field.
        type(keyboard, "1");

        assertTrue(controller.isDismissed());
        assertEquals("", field.getText().toString());
    }
}
