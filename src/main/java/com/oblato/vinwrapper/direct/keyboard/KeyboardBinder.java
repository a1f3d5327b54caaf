/*
 * bind makes the binder the keyboard's listener, and each press then edits the field's text at its
 * selection. After every edit the binder passes the text and cursor to the predictor, and a
 * predictor such as VinPredictor uses them to enable or disable keys. unbind drops the listener
 * and the field, so presses stop arriving and predict does nothing until bind runs again.
 */
package com.oblato.vinwrapper.direct.keyboard;

import android.text.Editable;
import android.text.InputType;
import android.widget.EditText;

/**
 * Types the keys of a VinKeyboardView into an EditText at its cursor, and tells the predictor
 * after each change.
 */
public class KeyboardBinder implements VinKeyboardView.OnKeyPressListener {
    /**
     * A key whose charCode is 8 deletes instead of typing.
     */
    static final int DELETE = 8;
    /**
     * The toggle flag bit that, while latched on the keyboard, makes typed keys uppercase.
     */
    static final int CAP_FLAG = 1;

    public interface TextPredictor {
        void predict(CharSequence text, int cursor);
    }

    private VinKeyboardView keyboard;
    private EditText field;
    private TextPredictor predictor;

    public void bind(VinKeyboardView keyboard, EditText field) {
        this.keyboard = keyboard;
        this.field = field;
        keyboard.setOnKeyPressListener(this);
    }

    public void unbind() {
        if (keyboard != null) {
            keyboard.setOnKeyPressListener(null);
        }
        keyboard = null;
        field = null;
    }

    public void setTextPredictor(TextPredictor predictor) {
        this.predictor = predictor;
        // Runs at once so the keys match the text already in the field, not just text typed after
        // this call.
        predict();
    }

    @Override
    public void onKeyPress(VinKeyboardView.KeyboardButton key) {
        Editable text = field.getText();
        // The selection ends can come in either order and can be -1, so they are sorted and
        // clamped to 0; for example a selection from 5 back to 2 gives start 2 and end 5.
        int start = Math.max(Math.min(field.getSelectionStart(), field.getSelectionEnd()), 0);
        int end = Math.max(Math.max(field.getSelectionStart(), field.getSelectionEnd()), 0);

        // With a selection, delete removes the selection; without one it removes the character
        // before the cursor, and at position 0 it does nothing.
        if (key.charCode == DELETE) {
            if (start != end) {
                text.delete(start, end);
            } else if (start > 0) {
                text.delete(start - 1, start);
            }
        } else if (key.charCode != 0) {
            // Uppercase when the keyboard's cap flag is latched or the field asks for capital
            // characters; otherwise the typed text is forced to lowercase.
            boolean caps = keyboard.isFlagOn(CAP_FLAG)
                    || (field.getInputType() & InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) != 0;
            String typed = key.getTyped();
            text.replace(start, end, caps ? typed.toUpperCase() : typed.toLowerCase());
        }
        predict();
    }

    private void predict() {
        // Skipped before a predictor is set and after unbind clears the field.
        if (predictor != null && field != null) {
            predictor.predict(field.getText(), field.getSelectionStart());
        }
    }
}
