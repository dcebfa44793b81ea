/*
 * Forwards hardware detect, connect and disconnect requests to a BrowserHost and reacts to their
 * end callbacks from a single shared instance. Each request sets a busy flag and each end callback
 * clears it, so isBusy reports whether a result is still pending. The end callbacks dismiss the
 * progress dialog, look up open screens by name to show devices or re-enable search, and show
 * alerts whose buttons either restart the app or re-enable searching. A disconnect runs on its own
 * thread, and the login state is changed as soon as that thread starts.
 */
package com.selrira.midapp.astdemo.hardware;

import android.content.DialogInterface;

import app.bridge.BrowserHost;
import app.bridge.model.AstStatus;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.HardwareConnectActivity;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

import java.util.List;

public class HardwareConnectionHandlerBoth extends HardwareConnectionHandler {

    // CONSTRUCTOR
    private HardwareConnectionHandlerBoth(MainActivity mainActivity, BrowserHost connector) {
        this.connector = connector;
    }

    // true while a hardware operation has been started and its end callback is pending
    private boolean busy = false;
    private ConfigHolder config = ConfigHolder.INSTANCE;
    private AppState appState = AppState.INSTANCE;

    /**
     * Receives every request; it is fixed when the single instance is first built.
     */
    private BrowserHost connector;

    private static HardwareConnectionHandlerBoth instance;

    /**
     * Only the first call creates the instance; on later calls the arguments are ignored, so the
     * connector given first stays in use.
     */
    public static HardwareConnectionHandlerBoth getInstance(MainActivity mainActivity, BrowserHost connector) {
        if (instance == null) {
            instance = new HardwareConnectionHandlerBoth(mainActivity, connector);
        }
        return instance;
    }

    @Override
    public void onDetectHwDevicesEnd(AstStatus status, List<String> hwDeviceNames) {
        Logger.logWithException(1, "onDetectHwDevicesEnd called on class HardwareConnectionHandlerBoth", null);
        // status must be non-null, because name() is called on it before anything else.
        Logger.logWithException(1, status.name(), null);
        // Cleared before any branch, so a failed search also ends the busy period.
        busy = false;
        ProgressDialogs.dismissConnectingDialog();
        // Only OK shows the list; any other status shows an internal error with its code, and
        // confirming it restarts the app.
        if (status == AstStatus.OK) {
            HardwareConnectActivity connectActivity = (HardwareConnectActivity) AppUtils.findActivityByName("HardwareConnectActivity");
            // If the connect screen is not open, the found device names are dropped.
            if (connectActivity != null) {
                connectActivity.showDevices(hwDeviceNames);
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
        Logger.logWithException(1, "onDisconnectHwDeviceEnd called on class HardwareConnectionHandlerBoth", null);
        Logger.logWithException(1, status.name(), null);
        // The status is logged but not checked: search is re-enabled, the PIN change screen is
        // closed and hardware data is reset for every result.
        busy = false;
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
        Logger.logWithException(1, "onConnectHwDeviceEnd called on class HardwareConnectionHandlerBoth", null);
        Logger.logWithException(1, status.name(), null);
        busy = false;
        ProgressDialogs.dismissConnectingDialog();
        // Only DEVICE_NOT_FOUND and INVALID_STATE are answered; OK or any other status just
        // dismisses the dialog and clears busy.
        if (status == AstStatus.DEVICE_NOT_FOUND) {
            // The alert appears only when the certificate policy is both or the connect screen is
            // open; otherwise a missing device passes without a message.
            if (config.certificatePolicy == CertificatePolicy.both || AppUtils.findActivityByName("HardwareConnectActivity") != null) {
                AlertDialogs.showAlert(R.string.err_connect_to_device_failed,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming the alert marks the hardware as disconnected before
                                // search is offered again.
                                AppState.INSTANCE.hardwareConnected = false;
                                HardwareConnectActivity connectActivity = (HardwareConnectActivity) AppUtils.findActivityByName("HardwareConnectActivity");
                                if (connectActivity != null) {
                                    connectActivity.enableSearch();
                                }
                            }
                        }, false);
            }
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
        // Set before the request is issued, so isBusy is already true if the result comes back
        // quickly.
        busy = true;
        connector.doDetectHwDevices();
    }

    @Override
    public void disconnectHwDevice() {
        Logger.logWithException(1, "doDisconnectHwDevice", null);
        busy = true;
        // The disconnect call runs off the calling thread, so this method returns before
        // onDisconnectHwDeviceEnd fires.
        new Thread() {
            @Override
            public void run() {
                connector.doDisconnectHwDevice();
            }
        }.start();
        // Runs right after the thread starts, without waiting for the disconnect result, so the
        // login state becomes LOGGED_IN even if disconnecting fails.
        appState.loginState = ThemePalettes.LoginState.LOGGED_IN;
    }

    @Override
    public void connectDevice(String name) {
        Logger.logWithException(1, "doConnectHwDevice", null);
        busy = true;
        connector.doConnectHwDevice(name);
        // Set only after the connect request has been handed to the connector.
        MainActivity.uiActive = true;
    }

    public boolean isBusy() {
        return busy;
    }
}
