/*
 * Forwards hardware detect, connect and disconnect requests to a BrowserHost and answers their end
 * callbacks from a single shared instance. No busy state is kept, so nothing records whether a
 * result is still pending. The end callbacks dismiss the progress dialog and update whichever
 * hardware screens are open, found by name. Errors lead either to an internal-error alert that
 * restarts the app or to a retry alert. A disconnect runs on its own thread.
 */
package com.selrira.midapp.astdemo.hardware;

import android.content.DialogInterface;

import app.bridge.BrowserHost;
import app.bridge.model.AstStatus;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.HardwareConnectActivity;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

import java.util.List;

public class HardwareConnectionHandlerHW extends HardwareConnectionHandler {

    // CONSTRUCTOR
    private HardwareConnectionHandlerHW(MainActivity mainActivity, BrowserHost connector) {
        ConfigHolder config = ConfigHolder.INSTANCE;
        this.connector = connector;
    }

    /**
     * Target of every request; it is set once, when the instance is built.
     */
    private BrowserHost connector;

    private static HardwareConnectionHandlerHW instance;

    /**
     * The first call fixes the connector; arguments passed on later calls have no effect.
     */
    public static HardwareConnectionHandlerHW getInstance(MainActivity mainActivity, BrowserHost connector) {
        if (instance == null) {
            instance = new HardwareConnectionHandlerHW(mainActivity, connector);
        }
        return instance;
    }

    @Override
    public void onDetectHwDevicesEnd(AstStatus status, List<String> hwDeviceNames) {
        Logger.logWithException(1, "onDetectHwDevicesEnd called on class HardwareConnectionHandlerHW", null);
        Logger.logWithException(1, status.name(), null);
        ProgressDialogs.dismissConnectingDialog();
        // Only OK passes the names to the connect screen, and only if that screen is open; any
        // other status shows an internal error, and confirming it restarts the app.
        if (status == AstStatus.OK) {
            if (AppUtils.findActivityByName("HardwareConnectActivity") != null) {
                ((HardwareConnectActivity) AppUtils.findActivityByName("HardwareConnectActivity")).showDevices(hwDeviceNames);
            }
        } else {
            AlertDialogs.showInternalError(status.getCode(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppFlowController.INSTANCE.restartApp();
                }
            });
        }

    }

    @Override
    public void onDisconnectHwDeviceEnd(AstStatus status) {
        Logger.logWithException(1, "onDisconnectHwDeviceEnd called on class HardwareConnectionHandlerHW", null);
        Logger.logWithException(1, status.name(), null);
        // The result is not inspected: every disconnect re-enables search, closes the PIN change
        // screen and resets hardware data.
        ProgressDialogs.dismissWaitingDialog();
        if (AppUtils.findActivityByName("HardwareConnectActivity") != null) {
            ((HardwareConnectActivity) AppUtils.findActivityByName("HardwareConnectActivity")).enableSearch();
        }
        if (AppUtils.findActivityByName("HardwareChangePinActivity") != null) {
            AppUtils.findActivityByName("HardwareChangePinActivity").finish();
        }
        AppFlowController.INSTANCE.resetHardwareData();
    }

    @Override
    public void onConnectHwDeviceEnd(AstStatus status) {
        Logger.logWithException(1, "onConnectHwDeviceEnd called on class HardwareConnectionHandlerHW", null);
        Logger.logWithException(1, status.name(), null);
        ProgressDialogs.dismissConnectingDialog();
        // A missing device always gets the retry alert; INVALID_STATE leads to a restart, and
        // every other status only dismisses the dialog.
        if (status == AstStatus.DEVICE_NOT_FOUND) {
            AlertDialogs.showRetryAlert(R.string.err_no_hardware_found, "", 0, 0);
        } else if (status == AstStatus.INVALID_STATE) {
            AlertDialogs.showInternalError(status.getCode(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AppFlowController.INSTANCE.restartApp();
                }
            });
        }
    }

    @Override
    public void detectHwDevices() {
        Logger.logWithException(1, "doDetectHwDevices", null);
        connector.doDetectHwDevices();
    }

    @Override
    public void disconnectHwDevice() {
        Logger.logWithException(1, "doDisconnectHwDevice", null);
        // Running the disconnect on a new thread means the caller returns at once, and the outcome
        // arrives later through onDisconnectHwDeviceEnd.
        new Thread() {
            @Override
            public void run() {
                connector.doDisconnectHwDevice();
            }
        }.start();
    }

    @Override
    public void connectDevice(String name) {
        Logger.logWithException(1, "doConnectHwDevice", null);
        connector.doConnectHwDevice(name);
        // Marked active only after the connect request has been handed over, before its result is
        // known.
        MainActivity.uiActive = true;
    }
}
