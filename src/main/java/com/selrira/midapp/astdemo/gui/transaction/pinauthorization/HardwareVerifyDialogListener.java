package com.selrira.midapp.astdemo.gui.transaction.pinauthorization;

import android.content.DialogInterface;

import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;

class HardwareVerifyDialogListener implements DialogInterface.OnClickListener {
    final HardwareEnterPinActivity activity;

    HardwareVerifyDialogListener(HardwareEnterPinActivity activity) {
        this.activity = activity;
    }

    /**
     * Runs on cancel of the hardware pin verification progress dialog.
     */
    public void onClick(DialogInterface arg0, int arg1) {
        // if the policy set is hardware, disconnect the hardware
        if (activity.config.certificatePolicy == CertificatePolicy.hardware) {
            activity.dialogManager.disconnectHardware();
        }
        // otherwise close all hardware screens so that the user can
        // continue with software
        else {
            // Walks from the top of the stack down. onDestroy later removes finished entries, and
            // going backwards keeps the indices still to visit valid.
            for (int i = activity.appState.activityStack.size() - 1; i >= 0; i--) {
                // check for hardware activities
                String className = activity.appState.activityStack.get(i).getClass().getSimpleName();
                // Matching is by simple class name, so renaming any of these activities stops it
                // from being finished here.
                if (className.equals("HardwareChangePinActivity")
                        || className.equals("HardwareDisplayMessageActivity")
                        || className.equals("HardwareEnterPinActivity")
                        || className.equals("HardwareTransactionActivity")) {
                    // finish the hardware activity
                    activity.appState.activityStack.get(i).finish();
                }
            }
            // cancel progress dialog
            ProgressDialogs.dismissConnectingDialog();
            // The pending hardware request is cancelled only after the UI is marked released and
            // the progress dialog is gone.
            activity.appState.alertShown = true;
            HandlerRegistry.getInstance().getHardwareConnectionHandler().disconnectHwDevice();
            // clean up hardware messages dialogs
            activity.dialogManager.removeHardwareMessages();
        }
    }
}
