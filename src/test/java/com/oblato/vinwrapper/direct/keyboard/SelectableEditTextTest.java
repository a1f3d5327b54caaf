/*
 * Robolectric tests of SelectableEditText's copy and paste popup. Each test hosts one upper-case
 * text field in a bare activity and opens the popup with showCopyPastePopup. It then clicks
 * buttons in the latest popup window and checks the clipboard or the field.
 */
package com.oblato.vinwrapper.direct.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.text.InputType;
import android.view.View;
import android.widget.PopupWindow;

import com.oblato.vinwrapper.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectableEditTextTest {
    private SelectableEditText field;
    private ClipboardManager clipboard;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        field = new SelectableEditText(activity);
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        activity.setContentView(field);
        clipboard = activity.getSystemService(ClipboardManager.class);
    }

    /**
     * Shows the popup and finds the button in it; if no popup was shown, the latest window is null
     * and this throws.
     */
    private View popupButton(int id) {
        field.showCopyPastePopup();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return popup.getContentView().findViewById(id);
    }

    @Test
    public void copyPutsTheTextOnTheClipboard() {
        field.setText("1HGCM82633A004352");
        popupButton(R.id.copy).performClick();

        assertEquals("1HGCM82633A004352", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void pasteTypesTheClipboardInCaps() {
        clipboard.setPrimaryClip(ClipData.newPlainText("vin", "1hgcm82633a004352"));
        View paste = popupButton(R.id.paste);
        // With an empty field only paste is offered: the copy button beside it is gone.
        assertEquals(View.GONE, ((View) paste.getParent()).findViewById(R.id.copy).getVisibility());
        paste.performClick();

        assertEquals("1HGCM82633A004352", field.getText().toString());
    }

    @Test
    public void nothingToCopyOrPasteShowsNoPopup() {
        // With an empty field and an empty clipboard there is nothing to offer, so no window is
        // created.
        field.showCopyPastePopup();

        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }
}
