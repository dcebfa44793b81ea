/*
 * Shows the custom message in a retry alert via showRetryAlert. This class passes that call no
 * listener, so its empty onClick is not attached to that dialog here.
 */
package com.selrira.midapp.astdemo.gui.errors;

import android.content.DialogInterface;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.util.Logger;

public class RetryAlertError extends ErrorCommand {

    public RetryAlertError(int subCode, int errorCode, String message) {
        params = new ErrorParams(subCode, errorCode, message);
    }

    @Override
    public void execute() {
        Logger.logWithException(2, "Error Command: RetryAlert", null);
        AlertDialogs.showRetryAlert(R.string.empty_string, params.getMessage(), params.getSubCode(), params.getCode());
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        //nothing to do here
    }
}
