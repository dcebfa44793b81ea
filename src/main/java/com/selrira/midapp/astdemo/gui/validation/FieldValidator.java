/*
 * Watches one EditText and, after each change, checks its text against a regular expression and,
 * when maxBytes is positive, a UTF-8 byte limit. It records the result in valid and can show an ok
 * or warning icon and text color. Each change then asks the owning FormValidator to recompute,
 * which revalidates every field and enables or disables the form's views. setForm must be called
 * before the first text change, because afterTextChanged and validate use form directly.
 */
package com.selrira.midapp.astdemo.gui.validation;

import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.selrira.midapp.astdemo.R;

import java.io.UnsupportedEncodingException;
import java.util.regex.Pattern;

public class FieldValidator implements TextWatcher {

    private EditText editText;
    /**
     * Regex the whole text must match, as Pattern.matches requires; a null pattern becomes .*
     * which accepts any single-line text.
     */
    private String pattern;
    /**
     * Upper bound on the UTF-8 encoded length; 0 or below turns the limit off.
     */
    private int maxBytes;
    private boolean showStatusIcon;
    private Drawable warningIcon;
    private Drawable okIcon;
    /**
     * Starts false, so a field counts as invalid until validate first runs.
     */
    private boolean valid;
    private FormValidator form;

    public FieldValidator(EditText editText, String pattern, int maxBytes, boolean showStatusIcon) {
        super();
        this.editText = editText;
        this.showStatusIcon = showStatusIcon;
        if(pattern != null)
            this.pattern = pattern;
        else
            this.pattern = ".*";

        this.maxBytes = maxBytes;

        // Icons are loaded once here and reused on every check.
        warningIcon = editText.getResources().getDrawable(R.drawable.exclamation);
        okIcon = editText.getResources().getDrawable(R.drawable.greenhook);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }


    @Override
    public final void afterTextChanged(Editable e) {

        validate(e);

        // updateEnabled validates this field again along with all others, so validate runs twice
        // per change.
        form.updateEnabled();

    }

    public final EditText getEditText() {
        return this.editText;
    }

    public final boolean isValid() {
        return valid;
    }

    public final void setForm(FormValidator form) {
        this.form = form;
    }

    /**
     * Do the actual check if the input from e.g. a text area is valid
     *
     * Warning and ok icons depending on valid and invalid input is shown in the text area
     * @param e Editable object containing the text to the text area
     */
    public final void validate(Editable e){

        String str = e.toString();
        try {
            if (maxBytes > 0) {
                // Both the pattern and the byte limit must hold; e.g. with maxBytes 4, "abcd" (4
                // bytes) passes while "abcä" (5 bytes, ä taking two) fails.
                if ((Pattern.matches(pattern, str)) && (str.getBytes("UTF-8").length <= maxBytes)) {
                    if(showStatusIcon) {
                        editText.setTextColor(editText.getResources().getColor(R.color.mid_textarea_text));
                        editText.setCompoundDrawablesWithIntrinsicBounds(null, null, this.okIcon, null);
                    }
                    if (!valid) {
                        valid = true;
                    }
                } else {
                    // drop the last character when the byte limit is exceeded; the pass that
                    // the deletion starts validates the shorter text, so this one stops here
                    if (str.getBytes("UTF-8").length > maxBytes) {
                        // offsetByCodePoints keeps a surrogate pair together, so a character
                        // outside the basic plane at the end is removed whole.
                        e.delete(str.offsetByCodePoints(str.length(), -1), str.length());
                        return;
                    }

                    if(showStatusIcon) {
                        editText.setTextColor(editText.getResources().getColor(R.color.mid_warning_textarea_text));
                        editText.setCompoundDrawablesWithIntrinsicBounds(null, null, this.warningIcon, null);
                    }
                    if (valid) {
                        valid = false;
                    }
                }
            } else {
                if (!Pattern.matches(pattern, str)) {
                    if(showStatusIcon) {
                        editText.setTextColor(editText.getResources().getColor(R.color.mid_warning_textarea_text));
                        editText.setCompoundDrawablesWithIntrinsicBounds(null, null, this.warningIcon, null);
                    }
                    if (valid) {
                        valid = false;
                        // With no byte limit, a change of state also notifies the form here;
                        // afterTextChanged then notifies it again.
                        form.updateEnabled();
                    }
                } else {
                    if(showStatusIcon) {
                        editText.setTextColor(editText.getResources().getColor(R.color.mid_textarea_text));
                        editText.setCompoundDrawablesWithIntrinsicBounds(null, null, this.okIcon, null);
                    }
                    if (!valid) {
                        valid = true;
                        form.updateEnabled();
                    }
                }
            }
        } catch (UnsupportedEncodingException e1) {
            // UTF-8 support is required on every Java platform, so this branch is not expected to
            // run.
            e1.printStackTrace();
        }
    }
}
