/*
 * Shows the custom message under an empty title when no smart card is found. Dismissing the alert
 * clears the session busy flag and then disconnects the hardware through the shared flow
 * controller.
 */
package com.selrira.midapp.astdemo.gui.errors;

import android.content.DialogInterface;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.util.Logger;

public class NoSmartCardError extends ErrorCommand {

    public NoSmartCardError(int subCode, int errorCode, String message) {
        params = new ErrorParams(subCode, errorCode, message);
    }

    @Override
    public void execute() {
        Logger.logWithException(2, "Error Command: NoSmartCardFound", null);
        AlertDialogs.showAlert(R.string.empty_string, params.getMessage(), params.getSubCode(), params.getCode(), this, false);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        session.busy = false;
        hardware.disconnectHardware();
    }
}
