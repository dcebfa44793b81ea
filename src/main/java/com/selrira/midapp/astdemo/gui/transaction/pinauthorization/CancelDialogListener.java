/*
 * Restarts the app through the owning EnterPinActivity's flow controller when the cancel button of
 * its PIN-verification progress dialog is pressed.
 */
package com.selrira.midapp.astdemo.gui.transaction.pinauthorization;

import android.content.DialogInterface;

class CancelDialogListener implements DialogInterface.OnClickListener {
    final EnterPinActivity activity;

    CancelDialogListener(EnterPinActivity activity) {
        this.activity = activity;
    }

    public void onClick(DialogInterface arg0, int arg1) {
        activity.dialogManager.restartApp();
    }
}
