/*
 * Closes the connection-lost alert by restarting the app through AppFlowController; the handler
 * passed to the constructor is neither stored nor used.
 */
package com.selrira.midapp.astdemo.handler.setproperty;

import android.content.DialogInterface;

import com.selrira.midapp.astdemo.util.AppFlowController;

class BothConnectionLostListener implements DialogInterface.OnClickListener {

    BothConnectionLostListener(SetPropertyHandlerBoth handler) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AppFlowController.INSTANCE.restartApp();
    }
}
