/*
 * Handles a blocked hardware PIN. execute cancels the MIDENTITY transaction timer and shows an
 * alert whose text depends on whether a PUK is available. onClick disconnects the device, through
 * the flow controller under the hardware policy or through the connection handler otherwise, and
 * then closes PIN-related screens.
 */
package com.selrira.midapp.astdemo.gui.errors;

import android.content.DialogInterface;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;
import app.bridge.model.ProductType;

public class PinBlockedError extends ErrorCommand {

    public PinBlockedError(int subCode, int errorCode) {
        params = new ErrorParams(subCode, errorCode);
    }

    @Override
    public void execute() {
        Logger.logWithException(2, "Error Command: HardwarePinBlocked", null);
        // The timer is cancelled without checking whether it runs and outside any try block,
        // unlike the connection-lost path.
        HandlerRegistry.getInstance().getTransactionHandler().cancelTimer(ProductType.MIDENTITY);
        // Starts empty and receives exactly one of the two strings below.
        String errorText = "";

        // showPinUnblockDialog selects the PUK-available text. The string is loaded from the current
        // top activity.
        if (config.showPinUnblockDialog) {
            errorText += AppUtils.getTopActivity().getString(R.string.err_pin_blocked_puk_available);
        } else {
            errorText += AppUtils.getTopActivity().getString(R.string.err_pin_blocked_puk_not_available);
        }
        AlertDialogs.showAlert(R.string.err_pin_blocked, errorText, params.getSubCode(), params.getCode(), this, false);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (config.certificatePolicy == CertificatePolicy.hardware) {
            session.busy = false;
            hardware.disconnectHardware();
        } else {
            HandlerRegistry.getInstance().getHardwareConnectionHandler().disconnectHwDevice();
            if (AppUtils.findActivityByName("HardwareConnectActivity") != null) {
                // Finishes activities from the top of the stack down to, but not including,
                // HardwareConnectActivity, leaving the connect screen on top.
                for (int x = session.activityStack.size() - 1; x >= 0; x--) {
                    if (session.activityStack.get(x).getClass().getSimpleName().equals("HardwareConnectActivity")) {
                        break;
                    } else {
                        session.activityStack.get(x).finish();
                    }
                }
                // busy is cleared here and in the hardware branch; when no connect screen exists
                // it is left as it was.
                session.busy = false;
            } else {
                // Without a connect screen only the enter-PIN and change-PIN activities are
                // finished, each looked up by name a second time for the finish call.
                if (AppUtils.findActivityByName("HardwareEnterPinActivity") != null) {
                    Logger.logWithException(1, "clean hardware enter pin activity", null);
                    AppUtils.findActivityByName("HardwareEnterPinActivity").finish();
                }
                if (AppUtils.findActivityByName("HardwareChangePinActivity") != null) {
                    Logger.logWithException(1, "clean hardware change pin activity", null);
                    AppUtils.findActivityByName("HardwareChangePinActivity").finish();
                }
            }
        }
    }
}
