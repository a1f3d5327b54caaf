package com.oblato.vinwrapper.direct.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.core.content.res.ResourcesCompat;

import com.oblato.vinwrapper.R;

/**
 * Controller for keyboard window.  Allows for the general state of the keyboard to be accessed
 * by outside classes.
 */
public class VinKeyboardController {

    private static final int ANIM_DURATION = 300;  // duration of animation (in msec) for keyboard show/hide events

    private PopupWindow window;
    private KeyboardBinder binder;

    private boolean isDismissed = false;

    private VinKeyboardController(PopupWindow window, KeyboardBinder binder) {
        this.window = window;
        this.binder = binder;
    }

    /**
     * Hides and dismisses the keyboard displayed by this controller.
     */
    public void dismiss() {
        // The flag is set even when the window is already gone, so repeated calls are harmless and
        // isDismissed stays true.
        isDismissed = true;

        if (window != null) {
            // Unbinding happens before the window closes, which waits for the hide animation.
            // Clearing both fields afterwards turns any later dismiss into a no-op.
            binder.unbind();
            View keyboardView = window.getContentView().findViewById(R.id.keyboard);
            keyboardView.startAnimation(buildHideAnimation());
            keyboardView.postDelayed(window::dismiss, ANIM_DURATION);
            window = null;
            binder = null;
        }
    }

    /**
     * Returns true once the dismiss method has been called to remove the keyboard
     * controlled by this class.
     * @return  True if keyboard is NOT available or has been dismissed, false if active.
     */
    public boolean isDismissed() {
        return isDismissed;
    }

    /**
     * Displays the keyboard on the specified activity window and binds its input to the provided edit text.
     * @param activityWindow  Activity window that keyboard will appear on
     * @param vin  The edit text control (or control-like object) where keyboard input will go
     * @return A controller for accessing various attributes of the keyboard
     */
    public static VinKeyboardController showKeyboard(final Window activityWindow, final EditText vin) {
        Context context = activityWindow.getContext();
        View activityContentView = activityWindow.getDecorView().findViewById(android.R.id.content);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflate the keyboard and populate it with keys...
        View keyboardRoot = inflater.inflate(R.layout.keyboard_layout, null);
        // Layout rows can hold plain key strings or KeyboardButton objects.
        VinKeyboardView vinKeyboard = keyboardRoot.findViewById(R.id.keyboard);
        Object[][] layout = buildKeyboardLayout(context.getResources());
        vinKeyboard.setKeyboardLayout(layout);

        // Bind text entry to keyboard keypress output.
        KeyboardBinder binder = new KeyboardBinder();
        binder.bind(vinKeyboard, vin);

        // Attach the VIN predictor to bring up suggestions...
        VinPredictor predictor = new VinPredictor(vinKeyboard);
        binder.setTextPredictor(predictor);

        // Display the keyboard within a popup window sized to the activity content view.
        PopupWindow popupWindow = new PopupWindow(keyboardRoot, activityContentView.getMeasuredWidth(),
                activityContentView.getMeasuredHeight());
        // With BOTTOM gravity the y value is the distance from the bottom edge, so a nav bar
        // height lifts the keyboard above that bar.
        popupWindow.showAtLocation(activityContentView, Gravity.LEFT | Gravity.BOTTOM,
                0, getVerticalWindowOffset(activityWindow));

        // Route touch events on the keyboard to whatever control outside the keyboard window received the edit text
        keyboardRoot.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int keyboardLocation[] = new int[2];
                v.getLocationOnScreen( keyboardLocation );

                // Turns keyboard-local coordinates into screen coordinates. For example, a touch
                // at (10, 20) in a keyboard whose screen origin is (0, 1500) becomes (10, 1520).
                event.setLocation( event.getX()+keyboardLocation[0], event.getY()+keyboardLocation[1] );

                // The event is passed to the root of the edit text's hierarchy, and that dispatch
                // decides whether the touch is consumed.
                return vin.getRootView().dispatchTouchEvent(event);
            }
        });

        VinKeyboardController controller = new VinKeyboardController(popupWindow, binder);

        // Start animation for keyboard showing
        vinKeyboard.startAnimation(buildShowAnimation());

        return controller;
    }

    /**
     * Determines the amount of offset from the bottom of the screen that we should place the window.  Normally
     * this is 0 but if there's an on-screen navigation bar then we want to move the bottom of the keyboard above
     * the navigation bar.
     * @param parentWindow  Window in which the popup (keyboard) will be placed.
     * @return The offset to be sent to popup.showAtLocation for where the bottom of the popup should be placed.
     */
    private static int getVerticalWindowOffset(Window parentWindow) {
        int offset = 0;

        // Without a detected nav bar the keyboard sits flush with the bottom and the offset stays
        // 0.
        if (hasOnScreenNavBar(parentWindow.getWindowManager())) {
            // make allowance for the on-screen navigation bar
            Resources resources = parentWindow.getContext().getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
            // getIdentifier returns 0 when the platform has no such dimen; the offset then remains
            // 0.
            if (resourceId != 0) {
                offset = resources.getDimensionPixelSize(resourceId);
            }
        }

        return offset;
    }

    /**
     * Return TRUE if the current Android device appears has an on-display navigation bar, and
     * FALSE otherwise.  If false, then we don't have to offset the vertical location of the VIN keyboard
     * at all.
     */
    private static boolean hasOnScreenNavBar(WindowManager windowManager) {
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        // getRealMetrics covers the whole display, while getMetrics covers only the area the app
        // may use.
        display.getRealMetrics(realDisplayMetrics);

        // Screen dimensions with the nav-bar included (if present)
        int realHeight = realDisplayMetrics.heightPixels;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        // Screen dimensions with the nav-bar excluded (if present).  This is the
        // area we can display in WITHOUT going under the nav-bar.
        int displayHeight = displayMetrics.heightPixels;

        // If the displayHeight excludes the on-screen navigation bar,
        // then it will be smaller than the realHeight. A bar at the side leaves the bottom free.
        return (realHeight - displayHeight) > 0;
    }

    /**
     * Controls which characters will be displayed for the keyboard view.
     * @param resources  The device resources (needed for loading drawables)
     * @return  An object array that describes each of the keyboard buttons, where they occur and their actions.
     */
    private static Object[][] buildKeyboardLayout(Resources resources) {
        // Define the delete button that goes on the keyboard.
        VinKeyboardView.KeyboardButton deleteBtn = new VinKeyboardView.KeyboardButton(
                3,
                ResourcesCompat.getDrawable(resources, R.drawable.keyboard_delete_icon, null),
                KeyboardBinder.DELETE);
        // Delete stays usable in every keyboard state and can be held down to repeat.
        deleteBtn.setAlwaysEnabled(true);
        deleteBtn.setRepeatable(true);
        deleteBtn.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.keyboard_alt_button, null));

        // Define the locked cap button that goes on the keyboard.
        VinKeyboardView.KeyboardButton capBtn = new VinKeyboardView.KeyboardButton(
                3,
                ResourcesCompat.getDrawable(resources, R.drawable.keyboard_lock_icon, null),
                0);
        capBtn.setAlwaysEnabled(true);
        capBtn.setRepeatable(true);
        // The cap button latches on and off instead of acting only while pressed.
        capBtn.setToggle(true);
        capBtn.setToggleFlag(KeyboardBinder.CAP_FLAG);
        capBtn.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.keyboard_alt_button, null));

        // Rows have 10, 10, 9 and 9 entries, and the bottom row starts with the cap button and
        // ends with delete.
        Object[][] keys = {
                {"1", "2", "3", "4", "5", "6", "7", "8", "9", "0"},
                {"Q", "W", "E", "R", "T", "Y", "U", "I", "O", "P"},
                {"A", "S", "D", "F", "G", "H", "J", "K", "L"},
                {capBtn, "Z", "X", "C", "V", "B", "N", "M", deleteBtn}
        };

        return keys;
    }

    /**
     * Builds an animation for the keyboard showing.
     * @return The animation that, when performed, will cause the keyboard to slide up and fade from nothing
     * to full opacity.
     */
    private static Animation buildShowAnimation() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
        // RELATIVE_TO_SELF 1.0 starts the keyboard one full height of its own below its final
        // place, then slides it up to 0.
        TranslateAnimation transAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0);

        // With false, each child uses the interpolator set on it below. The set's duration of
        // 300ms applies to both children.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.setDuration(ANIM_DURATION);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(transAnimation);

        alphaAnimation.setInterpolator(new DecelerateInterpolator());
        transAnimation.setInterpolator(new DecelerateInterpolator());

        return animationSet;
    }

    /**
     * Builds an animation for hiding the keyboard.
     * @return The animation that, when performed, will cause the keyboard to slide down and fade out.
     */
    private static Animation buildHideAnimation() {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        // Moves the keyboard from its place down by one full height of its own.
        TranslateAnimation transAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f);

        AnimationSet animationSet = new AnimationSet(false);
        animationSet.setDuration(ANIM_DURATION);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(transAnimation);

        // Accelerating makes the slide start slowly and speed up as the keyboard leaves.
        alphaAnimation.setInterpolator(new AccelerateInterpolator());
        transAnimation.setInterpolator(new AccelerateInterpolator());

        return animationSet;
    }
}
