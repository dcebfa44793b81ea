/*
 * Each registered EditText is bound to a keyboard XML id. Tapping the field focuses it, and open
 * loads that XML into the KeyboardView, shows the container and dismisses the system input method.
 * onKey then edits whichever registered field holds focus, working directly on its Editable at the
 * selection. show opens the keyboard for the current focus with a given mode, and the DONE or
 * CANCEL keys hide the container again. The mode is shared by all fields and stays until setMode
 * changes it.
 */
package com.selrira.securekeyboard;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.text.Editable;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * On-screen keyboard for secret input such as PINs and activation numbers. Its keys come from a
 * keyboard XML and go straight into the field in focus, so no system input method sees them.
 * Mode 1 takes digits only, mode 0 every key.
 */
public class SecureKeyboard implements KeyboardView.OnKeyboardActionListener {

    private final Activity activity;
    private final View container;
    private final KeyboardView keyboardView;
    /** Keyboard XML per registered field id. */
    private final SparseIntArray keypads = new SparseIntArray();
    /**
     * Any non-zero value behaves like 1. The field starts at 0, so every key passes until a mode
     * is set.
     */
    private int mode;

    public SecureKeyboard(Activity activity, int containerId, int keyboardViewId) {
        this.activity = activity;
        this.container = activity.findViewById(containerId);
        this.keyboardView = (KeyboardView) activity.findViewById(keyboardViewId);
        // Key previews are turned off so that pressed characters do not pop up above the keyboard.
        keyboardView.setPreviewEnabled(false);
        keyboardView.setOnKeyboardActionListener(this);
    }

    /**
     * Touching the field opens this keyboard with the given keyboard XML instead of the system one.
     */
    public void registerEditText(int editTextId, int keyboardXmlId) {
        final EditText editText = (EditText) activity.findViewById(editTextId);
        keypads.put(editTextId, keyboardXmlId);
        // Keeps the system keyboard from opening when the field gains focus.
        editText.setShowSoftInputOnFocus(false);
        editText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Reacts once per tap, on finger up, and requests focus first so that open and
                // later key presses find this field focused.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.requestFocus();
                    open(v);
                }
                // Returning false leaves the touch to the EditText, so its own cursor placement
                // and focus handling still run.
                return false;
            }
        });
    }

    public boolean isShown() {
        return container.getVisibility() == View.VISIBLE;
    }

    public void hide() {
        container.setVisibility(View.GONE);
    }

    /**
     * Opens the keyboard for the field in focus, in the given mode.
     */
    public void show(int mode) {
        setMode(mode);
        // The mode is set even when nothing opens, for example when show(1) is called while a
        // button has focus.
        open(activity.getCurrentFocus());
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    private void open(View field) {
        // A null focus or a view that was never registered is ignored, so only registered fields
        // ever get this keyboard.
        if (field == null || keypads.indexOfKey(field.getId()) < 0) {
            return;
        }
        // A new Keyboard is built from the XML on every open, so moving to another field switches
        // to that field's layout.
        keyboardView.setKeyboard(new Keyboard(activity, keypads.get(field.getId())));
        container.setVisibility(View.VISIBLE);
        keyboardView.setVisibility(View.VISIBLE);
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Closes any system keyboard that is already showing for this window.
        imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // The target is looked up again on each key press, so a key pressed after focus moved to
        // an unregistered view is dropped.
        View focus = activity.getCurrentFocus();
        if (!(focus instanceof EditText) || keypads.indexOfKey(focus.getId()) < 0) {
            return;
        }
        EditText field = (EditText) focus;
        Editable text = field.getText();
        // getSelectionStart and getSelectionEnd return -1 when there is no cursor, and clamping
        // them to 0 makes input go to the start of the field.
        int start = Math.max(field.getSelectionStart(), 0);
        int end = Math.max(field.getSelectionEnd(), 0);
        if (primaryCode == Keyboard.KEYCODE_DELETE) {
            // A selection may run backwards, which is why min and max are used. Without a
            // selection, the character before the cursor is removed: for 1234 with the cursor at
            // 4, "4" goes, and at 0 nothing happens.
            if (start != end) {
                text.delete(Math.min(start, end), Math.max(start, end));
            } else if (start > 0) {
                text.delete(start - 1, start);
            }
        } else if (primaryCode == Keyboard.KEYCODE_DONE || primaryCode == Keyboard.KEYCODE_CANCEL) {
            // DONE and CANCEL only hide the keyboard and never change the text.
            hide();
        } else if (mode == 0 || Character.isDigit(primaryCode)) {
            // Replaces the selection, or inserts at the cursor when start equals end.
            text.replace(Math.min(start, end), Math.max(start, end), String.valueOf((char) primaryCode));
        }
    }

    @Override
    public void onPress(int primaryCode) {
    }

    @Override
    public void onRelease(int primaryCode) {
    }

    @Override
    public void onText(CharSequence text) {
    }

    @Override
    public void swipeLeft() {
    }

    @Override
    public void swipeRight() {
    }

    @Override
    public void swipeDown() {
    }

    @Override
    public void swipeUp() {
    }
}
