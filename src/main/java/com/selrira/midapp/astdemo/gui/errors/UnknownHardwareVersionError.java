/*
 * Reports an unrecognised hardware version by showing the custom message with a fixed suffix
 * appended, then restarts the app when the alert button is pressed.
 */
package com.selrira.midapp.astdemo.gui.errors;

import android.content.DialogInterface;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.Logger;

public class UnknownHardwareVersionError extends ErrorCommand {

    public UnknownHardwareVersionError(int subCode, int errorCode, String message) {
        params = new ErrorParams(subCode, errorCode, message);
    }

    @Override
    public void execute() {
        Logger.logWithException(2, "Error Command: UnknownHardwareVersion", null);
        // The suffix follows a space and ends with a newline; a null message would appear as the
        // text null.
        AlertDialogs.showAlert(R.string.empty_string, params.getMessage() + " 500-52\n", params.getSubCode(), params.getCode(), this, false);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        AppFlowController.INSTANCE.restartApp();
    }
}
