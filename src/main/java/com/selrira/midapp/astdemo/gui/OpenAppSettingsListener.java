package com.selrira.midapp.astdemo.gui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Class OpenAppSettingsListener specifies what to do in case the user
 * clicks on Settings from within the error alert.
 */
class OpenAppSettingsListener implements  DialogInterface.OnClickListener {
    final MainActivity mainActivity;

    /**
     * Initializes a new instance of the OpenAppSettingsListener class using the specified main activity <paramref name="mainActivity"/>.
     * @param mainActivity main activity
     */
    OpenAppSettingsListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Opens application settings.
     */
    public void onClick(DialogInterface dialog, int which) {
        // Opens the system settings page for this app: the URI becomes "package:" followed by this
        // app's package name.
        mainActivity.startActivity(new Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", mainActivity.getPackageName(), null)));
    }
}
