package com.selrira.midapp.astdemo.gui.validation;

import android.text.Editable;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups field validators and enables the registered views only while every field passes.
 */
public class FormValidator {

    private List<FieldValidator> watchers = new ArrayList<FieldValidator>();

    private List<View> views = new ArrayList<View>();

    /**
     * Update the enabled status of the views depending on whether all fields are valid
     */
    public final void updateEnabled() {
        boolean enabled = true;

        // Every watcher is validated without stopping at the first failure, so each field's icon
        // is refreshed. With no fields, enabled stays true.
        for (FieldValidator watcher : watchers) {

            Editable e = watcher.getEditText().getText();
            watcher.validate(e);

            if (! watcher.isValid())
                enabled = false;
        }

        if (enabled) {
            for(View view: views){
                view.setEnabled(true);
            }
        }
        else {
            for(View view: views){
                view.setEnabled(false);
            }
        }
    }

    /**
     * Use to add an field which will initiate the validation
     * @param editText    EditText field
     * @param pattern     regex pattern, could be null, if not validating this way
     * @param maxBytes    maximum amount of bytes allowed for UTF-8
     * @param showImage   show an warning or green ok icon depending on validation or not
     */
    public final void addField(EditText editText, String pattern, int maxBytes, boolean showImage){
        FieldValidator watcher = new FieldValidator(editText, pattern, maxBytes, showImage);
        // The form must be set before the listener is attached, because afterTextChanged calls
        // form.updateEnabled.
        watcher.setForm(this) ;
        watchers.add(watcher);
        editText.addTextChangedListener(watcher);
    }
}
