package com.oblato.vinwrapper.direct.keyboard;

/**
 * Enables only the keys that can come next in a VIN: no I, O or Q, only a digit or X as the check
 * digit in place 9, and nothing past 17 characters.
 */
public class VinPredictor implements KeyboardBinder.TextPredictor {
    private static final String VIN_CHARACTERS = "0123456789ABCDEFGHJKLMNPRSTUVWXYZ";
    private static final String CHECK_DIGITS = "0123456789X";

    private final VinKeyboardView keyboard;

    public VinPredictor(VinKeyboardView keyboard) {
        this.keyboard = keyboard;
    }

    @Override
    public void predict(CharSequence text, int cursor) {
        if (text.length() >= 17) {
            keyboard.setEnabledKeys("");
        } else {
            keyboard.setEnabledKeys(cursor == 8 ? CHECK_DIGITS : VIN_CHARACTERS);
        }
    }
}
