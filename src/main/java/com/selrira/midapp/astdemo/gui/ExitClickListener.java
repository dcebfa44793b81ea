package com.selrira.midapp.astdemo.gui;

import android.content.DialogInterface;

/**
 * Class ExitClickListener specifies what to do in case the user
 * clicks on exit from within the error alert.
 */
class ExitClickListener implements  DialogInterface.OnClickListener {

    /**
     * Initializes a new instance of the ExitClickListener class using the specified main activity <paramref name="mainActivity"/>.
     * @param mainActivity main activity
     */
    ExitClickListener(MainActivity mainActivity) {

    }

    /**
     * Exits the application.
     */
    public void onClick(DialogInterface dialog, int which) {
        // Ends the whole process at once with status 0. No further activity lifecycle callbacks
        // run.
        System.exit(0);
    }
}
