/*
 * Shows an alert for errors that end in an app restart. Whichever branch execute takes, the dialog
 * button calls restartApp on the flow controller.
 */
package com.selrira.midapp.astdemo.gui.errors;

import android.content.DialogInterface;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

public class RestartAppError extends ErrorCommand {

    public RestartAppError(int subCode, int errorCode, String message) {
        params = new ErrorParams(subCode, errorCode, message);
    }

    @Override
    public void execute() {
        Logger.logWithException(2, "Error Command: RestartApp", null);

        // Code 10 with sub code 107 gets a dedicated PIN-not-changed text only when
        // ChangePinActivity is on top. Elsewhere the same pair falls to an empty-title alert
        // without the custom message.
        if (params.getCode() == 10 && params.getSubCode() == 107 && AppUtils.getTopActivity().getClass().getSimpleName().equals("ChangePinActivity")) {
            AlertDialogs.showAlert(R.string.err_ssms_server_not_established_pin_not_changed, params.getCode(), params.getSubCode(), this, false);
        } else if (params.getCode() == 10 && params.getSubCode() == 107) {
            AlertDialogs.showAlert(R.string.empty_string, params.getSubCode(), params.getCode(), this, false);
        } else if (params.getCode() == 5 && params.getSubCode() == 13024) {
            AlertDialogs.showAlert(R.string.empty_string, params.getMessage(), params.getSubCode(), params.getCode(), this, false);
        } else {
            AlertDialogs.showAlert(R.string.empty_string, params.getMessage(), params.getSubCode(), params.getCode(), this, false);
        }
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        AppFlowController.INSTANCE.restartApp();
    }
}
