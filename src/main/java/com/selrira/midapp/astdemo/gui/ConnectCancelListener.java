package com.selrira.midapp.astdemo.gui;

import android.content.DialogInterface;

import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;

/**
 * Class ConnectCancelListener specifies what to do in case the user
 * cancels the hardware connect progress dialog box.
 */
class ConnectCancelListener implements DialogInterface.OnClickListener {
    final HardwareConnectActivity hardwareActivity;

    /**
     * Initializes a new instance of the ConnectCancelListener class using the specified hardware connect activity <paramref name="hardwareActivity"/>.
     * @param hardwareActivity hardware connect activity
     */
    ConnectCancelListener(HardwareConnectActivity hardwareActivity) {
        this.hardwareActivity = hardwareActivity;
    }

    /**
     * Cancels the connection.
     */
    public void onClick(DialogInterface dialog, int which) {
        // Requests the disconnect first, then shows the waiting dialog in place of the connecting
        // one.
        hardwareActivity.navigator.disconnectHardware();
        ProgressDialogs.showWaitingDialog();
    }
}
