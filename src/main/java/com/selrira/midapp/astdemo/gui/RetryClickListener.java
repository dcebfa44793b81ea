package com.selrira.midapp.astdemo.gui;

import android.content.DialogInterface;

/**
 * Class RetryClickListener specifies what to do in case the user
 * clicks on retry from within the error alert.
 */
class RetryClickListener implements DialogInterface.OnClickListener {
    final MainActivity mainActivity;

    /**
     * Initializes a new instance of the RetryClickListener class using the specified main activity <paramref name="mainActivity"/>.
     * @param mainActivity main activity
     */
    RetryClickListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * Retries.
     */
    public void onClick(DialogInterface dialog, int which) {
        // Delegates to the static retry on the activity captured at construction.
        MainActivity.requestPhoneStatePermission(mainActivity);
    }
}
