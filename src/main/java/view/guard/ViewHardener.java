/*
 * Bundles the hardening steps as methods of one enum instance, together with two static flags:
 * enabled, which HardeningManager sets at start, and hardeningApplied, which becomes true once
 * protectView has run. preventPasswordReading changes the shared TextKeyListener instance through
 * reflection. protectInputs and protectChildren walk a view tree recursively, the first changing
 * only EditText views and the second changing every descendant. None of the methods reads enabled
 * itself.
 */
package view.guard;

import android.text.method.TextKeyListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.lang.reflect.Field;

/**
 * Hardens a screen against other apps: touches are dropped while another window covers the view,
 * inputs are kept from autofill, copy and accessibility capture, and typed password characters are
 * not echoed.
 */
public enum ViewHardener {
    INSTANCE;

    /** Set by the hardening manager when it starts. */
    public static volatile boolean enabled;
    public static volatile boolean hardeningApplied;

    /** The "show password" bit of TextKeyListener's preferences. */
    private static final int SHOW_PASSWORD = 8;

    public void preventPasswordReading() throws ClassNotFoundException, NoSuchFieldException, IllegalAccessException {
        // Reflection reaches the private preference field. The exceptions are declared rather than
        // handled, so the caller decides what a missing class or field means.
        Field prefs = Class.forName("android.text.method.TextKeyListener").getDeclaredField("mPrefs");
        prefs.setAccessible(true);
        TextKeyListener listener = TextKeyListener.getInstance();
        // Clears only the SHOW_PASSWORD bit and keeps the other bits; for example, prefs 13
        // becomes 5.
        prefs.setInt(listener, prefs.getInt(listener) & ~SHOW_PASSWORD);
    }

    public void protectView(View view) {
        // Only this view filters touches; protectChildren does the same for its descendants.
        view.setFilterTouchesWhenObscured(true);
        hardeningApplied = true;
    }

    public void protectInputs(View view) {
        if (view instanceof EditText) {
            EditText input = (EditText) view;
            // NO_EXCLUDE_DESCENDANTS keeps autofill away from the field and from anything below
            // it.
            input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
            input.setLongClickable(false);
            input.setTextIsSelectable(false);
            input.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                protectInputs(group.getChildAt(i));
            }
        }
    }

    public void protectChildren(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // The view passed in is not changed, only everything below it, so the root itself
                // needs protectView.
                group.getChildAt(i).setFilterTouchesWhenObscured(true);
                protectChildren(group.getChildAt(i));
            }
        }
    }
}
