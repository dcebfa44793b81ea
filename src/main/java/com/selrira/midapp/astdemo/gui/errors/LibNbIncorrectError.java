/*
 * Reports an internal error with the custom message. execute defers display through showErrorLater
 * and passes no click listener, so this class never wires its empty onClick to that dialog.
 */
package com.selrira.midapp.astdemo.gui.errors;

import android.content.DialogInterface;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.util.Logger;

public class LibNbIncorrectError extends ErrorCommand {

    public LibNbIncorrectError(int subCode, int errorCode, String message) {
        params = new ErrorParams(subCode, errorCode, message);
    }

    @Override
    public void execute() {
        Logger.logWithException(2, "Error Command: LibNbIncorrect", null);
        AlertDialogs.showErrorLater(R.string.err_internal_error, params.getMessage(), params.getSubCode(), params.getCode());
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        //nothing to do here
    }
}
