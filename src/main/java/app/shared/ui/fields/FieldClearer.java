/*
 * Writes texts into two views of the activity that AppUtils reports as being on top.
 */
package app.shared.ui.fields;

import com.selrira.midapp.astdemo.util.AppUtils;

/**
 * Sets the text of two input fields of the screen on top, for example to empty the PIN fields
 * after a failed check.
 */
public final class FieldClearer {

    private FieldClearer() {
    }

    /**
     * Gives the view firstId the text firstText and the view secondId the text secondText.
     */
    public static void clearFields(int firstId, String firstText, int secondId, String secondText) {
        // The top activity is looked up again for each view, so both writes assume the same screen
        // is still on top between the two calls.
        AppUtils.setViewText(AppUtils.getTopActivity(), firstId, firstText);
        AppUtils.setViewText(AppUtils.getTopActivity(), secondId, secondText);
    }
}
