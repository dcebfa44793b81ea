/*
 * Shows the PUK-locked alert with the error codes and this object as listener. Pressing the button
 * clears the session busy flag and disconnects the hardware through the shared flow controller.
 */
package com.selrira.midapp.astdemo.gui.errors;

import android.content.DialogInterface;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.util.Logger;

public class PukBlockedError extends ErrorCommand {

    public PukBlockedError(int subCode, int errorCode) {
        params = new ErrorParams(subCode, errorCode);
    }

    @Override
    public void execute() {
        Logger.logWithException(2, "Error Command: HardwarePukBlocked", null);
        AlertDialogs.showAlert(R.string.err_puk_locked, params.getSubCode(), params.getCode(), this, false);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        session.busy = false;
        hardware.disconnectHardware();
    }
}
