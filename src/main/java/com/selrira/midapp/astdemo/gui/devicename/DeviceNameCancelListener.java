/*
 * Handles the cancel button of the name-change progress dialog by restarting the app flow through
 * the owning DeviceNameActivity's navigator.
 */
package com.selrira.midapp.astdemo.gui.devicename;

import android.content.DialogInterface;

class DeviceNameCancelListener implements DialogInterface.OnClickListener {

    final DeviceNameActivity activity;

    DeviceNameCancelListener(final DeviceNameActivity deviceNameActivity) {
        activity = deviceNameActivity;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        // Cancel button clicked: restart the app flow
        activity.navigator.restartApp();
    }

}
