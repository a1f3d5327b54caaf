package com.oblato.vinwrapper.direct.keyboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Rect;
import android.text.InputType;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import androidx.appcompat.widget.AppCompatEditText;

import com.oblato.vinwrapper.R;

/**
 * Vanilla EditText gives a choice of popup windows to the user when long-pressed or double-tapped. These popup
 * windows allow the user to Paste, Cut, Copy, or Select All. This EditText class allows this menu in relevant
 * conditions while not allowing it under other conditions.
 */
public class SelectableEditText extends AppCompatEditText {

    /** Constructor to use when creating this view programmatically. */
    public SelectableEditText(Context context) {
        super(context);
    }

    /** Constructor used when loading this view from an xml layout resource. */
    public SelectableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Potentially display the menu when a simple touch-up event occurs.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // simulate editing to activate the cursor positioning.
        if (event.getAction() == MotionEvent.ACTION_UP) {

            // the following section simulates touching to position the cursor

            // Save cursor position
            int save_inputType = this.getInputType();
            // getSelectionStart returns -1 when the field has no selection, so these are only
            // reapplied below when the start is 0 or more.
            int save_cursorPosStart = this.getSelectionStart();
            int save_cursorPosEnd = this.getSelectionEnd();

            // The base class handles the tap while the input type is TYPE_NULL, which keeps the
            // tap from requesting the system soft keyboard. The real type is put back straight
            // afterwards.
            this.setInputType(InputType.TYPE_NULL);

            // Its return value is ignored because the up event is always reported as handled
            // below.
            super.onTouchEvent(event);

            // Restore input type
            this.setInputType(save_inputType);

            // Restore cursor position
            if (save_cursorPosStart >= 0)
                this.setSelection(save_cursorPosStart, save_cursorPosEnd);

            // return true (the original onTouch code would return true here, since it handled it already.
            return true;
        } else
            return super.onTouchEvent(event);
    }

    /**
     * Optionally display or hide the copy-paste popup menu as feedback during the focus change.
     */
    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        // The base class runs first so focus state is updated before the popup is closed or the
        // keyboard hidden.
        super.onFocusChanged(focused, direction, previouslyFocusedRect);

        if (!focused) {
            dismissPopup();
        } else {
            // prevent the soft keyboard from showing
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS hides a keyboard that was shown implicitly. Input for this field
            // comes from the in-app keyboard instead.
            imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /** Changes the behavior of the EditText so that it won't allow focus changes until the view is attached to a
     window and window focus is acquired.
     @param direction  The direction focus is coming from.
     @param previouslyFocusedRect  The local rect of the previously focused view.
     @return true if the focus was determined to have changed after this request was processed.
     */
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        // Returns false without asking the base class while the window lacks focus, so focus
        // requests made before the window gains focus are dropped.
        if (hasWindowFocus()) {
            return super.requestFocus(direction, previouslyFocusedRect);
        }
        // it hasn't focus yet, so no.
        return false;
    }


    /**
     * Dismisses the copy/paste popup if it is currently showing.
     */
    protected void dismissPopup() {
        // check to see if the pop-up is in play.  If it is, kill it.
        if (mPastePopInst != null && mPastePopInst.isShowing()) {
            mPastePopInst.dismiss();
        }
    }

    /**
     * Replaced on every showCopyPastePopup call that shows a menu; dismissPopup only acts on the
     * most recent instance.
     */
    private PopupWindow mPastePopInst;


    public void showCopyPastePopup() {
        showCopyPastePopup(true, true);
    }

    public void showCopyPastePopup(boolean allowCopy, boolean allowPaste) {
        // check the preconditions
        // can paste if copy buffer is not null.
        boolean can_paste = !TextUtils.isEmpty(getClipboardText(getContext())) && allowPaste;
        // can copy if there's some text here to copy.
        boolean can_copy = getText().length() > 0 && allowCopy;

        // When neither action applies, no popup is built and mPastePopInst keeps its previous
        // value.
        if (can_copy || can_paste) {

            // fast way to select all
            setSelection(0, getText().length());

            View pasteView = LayoutInflater.from(getContext()).inflate(R.layout.copy_paste, null);
            pasteView.findViewById(R.id.paste).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pasteText();
                    mPastePopInst.dismiss();
                }
            });
            pasteView.findViewById(R.id.copy).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    copyTextToClipboard();
                    mPastePopInst.dismiss();
                }
            });

            // The separator only makes sense between two visible buttons, so it is hidden whenever
            // just one action is offered.
            if (can_copy && can_paste) {
                // do nothing here
            } else {
                View separatorView = pasteView.findViewById(R.id.sep);
                separatorView.setVisibility(View.GONE);
                if (!can_copy) {
                    pasteView.findViewById(R.id.copy).setVisibility(View.GONE);
                }
                if (!can_paste) {
                    pasteView.findViewById(R.id.paste).setVisibility(View.GONE);
                }
            }

            // Each visible button gets 64dp. With both, the popup is 128x36dp, which is 256x72px
            // at density 2.0.
            int width = (can_copy ? 64 : 0) + (can_paste ? 64 : 0);
            int height = 36;

            mPastePopInst = new PopupWindow(pasteView, (int) convertDpToPixel(width), (int) convertDpToPixel(height));

            mPastePopInst.setBackgroundDrawable(getResources().getDrawable(R.drawable.paste_button));
            mPastePopInst.setTouchable(true);
            mPastePopInst.setOutsideTouchable(true);
            mPastePopInst.setTouchInterceptor(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    Rect bounds = new Rect();
                    mPastePopInst.getContentView().getGlobalVisibleRect(bounds);
                    // Touches inside the content bounds return false so the buttons still receive
                    // them. Any other touch closes the popup and is consumed.
                    if (bounds.contains((int) event.getX(), (int) event.getY())) {
                        return false;
                    } else {
                        mPastePopInst.dismiss();
                        return true;
                    }
                }
            });

            // The x offset lines up the popup's right edge with this field's right edge, and the
            // popup drops below the field.
            mPastePopInst.showAsDropDown(this, getMeasuredWidth() - mPastePopInst.getWidth(), 0);
        }
    }

    private float convertDpToPixel(int width) {
        // Pixels are dp times display density, e.g. 64dp at density 3.0 is 192px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getResources().getDisplayMetrics());
    }

    /**
     * Copy contents of this cell to the system clipboard.
     */
    private void copyTextToClipboard() {
        String copyText = getText().toString();
        ClipboardManager clipboard =
                (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("vin", copyText);
        clipboard.setPrimaryClip(clip);
    }

    /**
     * Get the text from the clipboard.  If there's nothing or no text there, return empty string.
     * @param context  The context of the app client that wants the contents of the clipboard.
     * @return  The text string. Guaranteed to be non-null, but may be empty.
     */
    private String getClipboardText(Context context) {
        ClipboardManager clipboard =
                (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        String returnString = "";
        // Returns "" when there is no primary clip or the clip has no items.
        if (clipboard.hasPrimaryClip()
                && clipboard.getPrimaryClip().getItemCount() > 0) {
            // coerceToText also turns non-text items such as URIs into text, so any clip item can
            // be pasted.
            returnString = String.valueOf(
                    clipboard.getPrimaryClip().getItemAt(0).coerceToText(context));
        }
        return returnString;
    }

    /**
     * Pastes the clipboard text into the current cell.
     */
    private void pasteText() {
        String clipboardText = getClipboardText(getContext());
        // Fields that capitalise all characters receive pasted text in upper case, using the
        // default locale.
        if ((getInputType() & InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS) != 0) {
            clipboardText = clipboardText.toUpperCase();
        }
        setText(clipboardText);
        // Places the cursor after the pasted text.
        setSelection(getText().length());
    }

}
