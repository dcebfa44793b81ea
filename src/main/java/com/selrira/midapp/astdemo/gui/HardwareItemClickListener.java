package com.selrira.midapp.astdemo.gui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;

/**
 * Class HardwareItemClickListener specifies the action that should be taken in the
 * event of selecting a device in the search list.
 */
class HardwareItemClickListener implements AdapterView.OnItemClickListener {
    final HardwareConnectActivity hardwareActivity;
    final ListView deviceList;


    /**
     * Initializes a new instance of the HardwareItemClickListener class
     * using the specified hardware connect <paramref name="hardwareActivity"/> and device list view <paramref name="deviceList"/>.
     * @param hardwareActivity hardware connect activity
     * @param deviceList device list
     */
    HardwareItemClickListener(HardwareConnectActivity hardwareActivity, ListView deviceList) {
        this.hardwareActivity = hardwareActivity;
        this.deviceList = deviceList;
    }

    /**
     * {@inheritDoc}
     */
    public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
        // The search button and the list are disabled while connecting, so no second connect can
        // be started from this screen.
        hardwareActivity.findViewById(R.id.btn_hardware_search).setEnabled(false);
        // A literal "%s" replacement, not String.format. A template "to %s" with device "R1"
        // becomes "to R1".
        String message = hardwareActivity.getString(R.string.connecting_hardware).replace("%s",
                hardwareActivity.devices.get(position));
        HandlerRegistry.getInstance().getHardwareConnectionHandler().connectDevice(
                hardwareActivity.devices.get(position));
        ProgressDialogs.showConnectingDialog(message, R.string.cancel,
                hardwareActivity, true, 0);
        deviceList.setEnabled(false);
    }
}
