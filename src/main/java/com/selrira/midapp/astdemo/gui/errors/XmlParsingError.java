/*
 * Shows an XML parsing failure as the custom message under an empty title, with this object as
 * listener. Its onClick does nothing, so dismissing the alert leaves session, hardware and
 * navigation state untouched.
 */
package com.selrira.midapp.astdemo.gui.errors;

import android.content.DialogInterface;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.util.Logger;

public class XmlParsingError extends ErrorCommand {

    public XmlParsingError(int subCode, int errorCode, String message) {
        params = new ErrorParams(subCode, errorCode, message);
    }

    @Override
    public void execute() {
        Logger.logWithException(2, "Error Command: XmlParsing", null);
        AlertDialogs.showAlert(R.string.empty_string, params.getMessage(), params.getSubCode(), params.getCode(), this, false);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        //nothing to do here
    }
}
