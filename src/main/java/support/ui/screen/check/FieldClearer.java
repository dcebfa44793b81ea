/*
 * Identifies an activity by the simple name of its class, so same-named classes in different
 * packages both match, while a subclass with a different name does not.
 */
package support.ui.screen.check;

import android.app.Activity;

/**
 * Screen checks of the settings screen.
 */
public final class FieldClearer {

    private FieldClearer() {
    }

    /**
     * True when the given activity is of the class with the given simple name.
     */
    public static boolean isActivityShown(Activity activity, String name) {
        return activity.getClass().getSimpleName().equals(name);
    }
}
