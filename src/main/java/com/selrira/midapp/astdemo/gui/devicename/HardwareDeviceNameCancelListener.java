/*
 * Handles the cancel button of the hardware name-change progress dialog by disconnecting the
 * hardware through the owning activity's navigator.
 */
package com.selrira.midapp.astdemo.gui.devicename;

import android.content.DialogInterface;

class HardwareDeviceNameCancelListener implements DialogInterface.OnClickListener {

    final HardwareDeviceNameActivity activity;

    HardwareDeviceNameCancelListener(final HardwareDeviceNameActivity deviceNameActivity) {
        activity = deviceNameActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Cancel button clicked: disconnect the hardware token
        activity.navigator.disconnectHardware();
    }

}
