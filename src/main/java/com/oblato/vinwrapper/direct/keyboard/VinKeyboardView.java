/*
 * Turns a layout of Strings and KeyboardButtons into rows of keys, sizes them in onSizeChanged and
 * draws them in onDraw. On ACTION_DOWN a key under the finger is marked pressed and handed to
 * press, which either flips the key's toggle flag or calls the listener; a repeatable key is then
 * pressed again by repeater until ACTION_UP or ACTION_CANCEL. toggledFlags is shared state: press
 * changes it, onDraw shows it as the checked state, and isFlagOn reports it to callers such as
 * KeyboardBinder. setEnabledKeys sets each key's enabled field, which both drawing and touch
 * handling read.
 */
package com.oblato.vinwrapper.direct.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the rows of keys that it is given and hands each press to its OnKeyPressListener. Widths are
 * in units: a plain key is 2 units wide, and the widest row fills the view.
 */
public class VinKeyboardView extends View {
    /**
     * Milliseconds a repeatable key is held before it starts repeating; postDelayed takes
     * milliseconds.
     */
    private static final int REPEAT_DELAY = 400;
    /**
     * Milliseconds between repeats once repeating has begun.
     */
    private static final int REPEAT_INTERVAL = 50;
    /**
     * Alpha out of 255 for keys that are disabled.
     */
    private static final int DISABLED_ALPHA = 80;
    /**
     * Pixels each key's bounds are inset on every side, which leaves a gap of twice this between
     * neighbouring keys.
     */
    private static final int GAP = 3;
    /**
     * Drawable state sets that onDraw applies to a key's background for pressed, latched toggle
     * and plain keys.
     */
    private static final int[] STATE_PRESSED = {android.R.attr.state_pressed};
    private static final int[] STATE_CHECKED = {android.R.attr.state_checked};
    private static final int[] STATE_NORMAL = {};

    public interface OnKeyPressListener {
        void onKeyPress(KeyboardButton key);
    }

    public static class KeyboardButton {
        /**
         * Width in the view's units, where a plain String key is 2.
         */
        final int widthUnits;
        final Drawable icon;
        /**
         * Both the character a key types and the code that setEnabledKeys matches against.
         */
        final int charCode;
        final String text;
        /**
         * Filled in by layoutKeys and read by onDraw and keyAt.
         */
        final Rect bounds = new Rect();
        boolean alwaysEnabled;
        boolean repeatable;
        boolean toggle;
        /**
         * Bit that a toggle key flips in toggledFlags.
         */
        int toggleFlag;
        Drawable background;
        /**
         * Set by setEnabledKeys; alwaysEnabled overrides it in isEnabled.
         */
        boolean enabled = true;
        /**
         * True only while the key is held, so onDraw can draw it pressed.
         */
        boolean pressed;

        public KeyboardButton(int widthUnits, Drawable icon, int charCode) {
            this(widthUnits, icon, charCode, null);
        }

        KeyboardButton(int widthUnits, Drawable icon, int charCode, String text) {
            this.widthUnits = widthUnits;
            this.icon = icon;
            this.charCode = charCode;
            this.text = text;
        }

        public void setAlwaysEnabled(boolean alwaysEnabled) {
            this.alwaysEnabled = alwaysEnabled;
        }

        public void setRepeatable(boolean repeatable) {
            this.repeatable = repeatable;
        }

        public void setToggle(boolean toggle) {
            this.toggle = toggle;
        }

        public void setToggleFlag(int toggleFlag) {
            this.toggleFlag = toggleFlag;
        }

        public void setBackground(Drawable background) {
            this.background = background;
        }

        boolean isEnabled() {
            return alwaysEnabled || enabled;
        }

        /** What the key types: a String key its text, a button its character code. */
        String getTyped() {
            return text != null ? text : String.valueOf((char) charCode);
        }
    }

    private final Paint keyPaint = new Paint();
    /**
     * The text size is 20sp, converted to pixels for this display in the constructor.
     */
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Starts empty so that layout, drawing and touch work before any layout is set.
     */
    private KeyboardButton[][] rows = new KeyboardButton[0][];
    private OnKeyPressListener listener;
    private KeyboardButton pressedKey;
    /**
     * One bit per toggle flag; press flips a bit with XOR.
     */
    private int toggledFlags;

    /**
     * Presses the held key again and posts itself again for as long as a key is held;
     * removeCallbacks on ACTION_UP or ACTION_CANCEL ends the loop.
     */
    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            if (pressedKey != null) {
                press(pressedKey);
                postDelayed(this, REPEAT_INTERVAL);
            }
        }
    };

    public VinKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 20, getResources().getDisplayMetrics()));
    }

    /** Each row holds Strings (plain keys) and KeyboardButtons. */
    public void setKeyboardLayout(Object[][] layout) {
        // Each String key becomes a key 2 units wide whose charCode is its first character and
        // whose text is the whole String; any other element is cast to KeyboardButton.
        rows = new KeyboardButton[layout.length][];
        for (int r = 0; r < layout.length; r++) {
            rows[r] = new KeyboardButton[layout[r].length];
            for (int k = 0; k < layout[r].length; k++) {
                Object key = layout[r][k];
                rows[r][k] = key instanceof KeyboardButton ? (KeyboardButton) key
                        : new KeyboardButton(2, null, ((String) key).charAt(0), (String) key);
            }
        }
        // Before the view has a size getWidth is 0 and the bounds come out empty; onSizeChanged
        // lays the keys out again once it is measured.
        layoutKeys();
        invalidate();
    }

    public void setOnKeyPressListener(OnKeyPressListener listener) {
        this.listener = listener;
    }

    public boolean isFlagOn(int flag) {
        return (toggledFlags & flag) != 0;
    }

    /** Enables the keys whose character is in chars and disables the rest, but the always-enabled. */
    public void setEnabledKeys(String chars) {
        for (KeyboardButton[] row : rows) {
            for (KeyboardButton key : row) {
                // indexOf matches the exact character code, so case matters and keys with code 0
                // match no character; an empty chars disables every key that is not always
                // enabled.
                key.enabled = chars.indexOf(key.charCode) >= 0;
            }
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        layoutKeys();
    }

    /**
     * The widest row sets the unit so that it fills the width, and narrower rows are centred; for
     * example, at 600 pixels with a widest row of 20 units one unit is 30 pixels, and an 18-unit
     * row starts (20 - 18) * 30 / 2 = 30 pixels in.
     */
    private void layoutKeys() {
        // Starting at 1 keeps the unit finite when every row is empty.
        int units = 1;
        for (KeyboardButton[] row : rows) {
            units = Math.max(units, rowUnits(row));
        }
        float unit = (float) getWidth() / units;
        // Every row gets the same height; Math.max guards against a layout with no rows.
        float rowHeight = (float) getHeight() / Math.max(rows.length, 1);

        for (int r = 0; r < rows.length; r++) {
            float x = (units - rowUnits(rows[r])) * unit / 2;
            for (KeyboardButton key : rows[r]) {
                float right = x + key.widthUnits * unit;
                // Each key keeps the full cell on the unit grid and is then shrunk by GAP on every
                // side.
                key.bounds.set((int) x + GAP, (int) (r * rowHeight) + GAP, (int) right - GAP, (int) ((r + 1) * rowHeight) - GAP);
                x = right;
            }
        }
    }

    private static int rowUnits(KeyboardButton[] row) {
        int units = 0;
        for (KeyboardButton key : row) {
            units += key.widthUnits;
        }
        return units;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xFF212121);
        for (KeyboardButton[] row : rows) {
            for (KeyboardButton key : row) {
                int alpha = key.isEnabled() ? 255 : DISABLED_ALPHA;
                if (key.background != null) {
                    // A pressed key shows the pressed state; otherwise a toggle whose flag is
                    // latched shows the checked state.
                    key.background.setState(key.pressed ? STATE_PRESSED
                            : key.toggle && isFlagOn(key.toggleFlag) ? STATE_CHECKED : STATE_NORMAL);
                    key.background.setBounds(key.bounds);
                    key.background.setAlpha(alpha);
                    key.background.draw(canvas);
                } else {
                    // Keys without a background drawable are flat rectangles, lighter while
                    // pressed.
                    keyPaint.setColor(key.pressed ? 0xFF757575 : 0xFF424242);
                    keyPaint.setAlpha(alpha);
                    canvas.drawRect(key.bounds, keyPaint);
                }

                if (key.icon != null) {
                    // The icon is a square, half the key's shorter side, centred; a 60 by 80 key
                    // gives half = 15 and a 30 by 30 icon.
                    int half = Math.min(key.bounds.width(), key.bounds.height()) / 4;
                    key.icon.setBounds(key.bounds.centerX() - half, key.bounds.centerY() - half,
                            key.bounds.centerX() + half, key.bounds.centerY() + half);
                    key.icon.setAlpha(alpha);
                    key.icon.draw(canvas);
                }
                if (key.text != null) {
                    textPaint.setAlpha(alpha);
                    // ascent is negative, so subtracting half of descent plus ascent moves the
                    // baseline down until the glyphs are centred vertically.
                    canvas.drawText(key.text, key.bounds.exactCenterX(),
                            key.bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // The key acts on the finger going down, not on release; ACTION_MOVE is ignored, so a key
        // stays pressed and keeps repeating even after the finger slides off it.
        if (action == MotionEvent.ACTION_DOWN) {
            KeyboardButton key = keyAt((int) event.getX(), (int) event.getY());
            // A disabled key ignores the press.
            if (key != null && key.isEnabled()) {
                pressedKey = key;
                key.pressed = true;
                press(key);
                // Toggle keys never repeat, so holding one flips its flag only once.
                if (key.repeatable && !key.toggle) {
                    postDelayed(repeater, REPEAT_DELAY);
                }
                invalidate();
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            removeCallbacks(repeater);
            if (pressedKey != null) {
                pressedKey.pressed = false;
                pressedKey = null;
                invalidate();
            }
        }
        // Taking every event keeps the following MOVE, UP and CANCEL events coming to this view.
        return true;
    }

    /**
     * Returns the first key whose bounds contain the point, or null in the gaps between keys and
     * outside the rows.
     */
    private KeyboardButton keyAt(int x, int y) {
        for (KeyboardButton[] row : rows) {
            for (KeyboardButton key : row) {
                if (key.bounds.contains(x, y)) {
                    return key;
                }
            }
        }
        return null;
    }

    private void press(KeyboardButton key) {
        if (key.toggle) {
            // A toggle latches its flag on one press and releases it on the next.
            toggledFlags ^= key.toggleFlag;
        } else if (listener != null) {
            listener.onKeyPress(key);
        }
    }
}
