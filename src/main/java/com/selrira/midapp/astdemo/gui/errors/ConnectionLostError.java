/*
 * Handles loss of the hardware device connection. execute stops a running MIDENTITY transaction
 * timer if there is one, then shows an alert with this object as its click listener. onClick tears
 * down the hardware flow according to the certificate policy, finishing activities from the top of
 * the shared activity stack. It then sets the session to logged in and resets hardware data.
 */
package com.selrira.midapp.astdemo.gui.errors;

import android.content.DialogInterface;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.handler2.TransactionHandlerBoth;
import com.selrira.midapp.astdemo.handler2.TransactionHandlerHW;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.state.ThemePalettes;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;
import app.bridge.model.ProductType;

public class ConnectionLostError extends ErrorCommand {

    public ConnectionLostError(int subCode, int errorCode) {
        params = new ErrorParams(subCode, errorCode);
    }

    @Override
    public void execute() {
        Logger.logWithException(2, "Error Command: HardwareConnectionLost", null);

        try {
            // Under the both policy the running state is read from TransactionHandlerBoth,
            // otherwise from TransactionHandlerHW; either way the same MIDENTITY timer is
            // cancelled.
            if (config.certificatePolicy == CertificatePolicy.both && TransactionHandlerBoth.isHardwareTimerRunning()) {
                HandlerRegistry.getInstance().getTransactionHandler().cancelTimer(ProductType.MIDENTITY);
            } else if (TransactionHandlerHW.isTimerRunning()) {
                HandlerRegistry.getInstance().getTransactionHandler().cancelTimer(ProductType.MIDENTITY);
            }
        } catch (Exception e) {
            // A failing cancel, such as when no transaction exists, is only logged at level 3, so
            // the alert below is still shown.
            Logger.logWithException(3, "no transaction to cancel.", e);
        }
        AlertDialogs.showAlert(R.string.err_connection_to_device_lost, params.getSubCode(), params.getCode(), this, false);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        MainActivity.uiActive = true;
        hardware.removeHardwareMessages();
        // busy is held true while the teardown runs and is cleared only after it finishes.
        session.busy = true;
        if (config.certificatePolicy == CertificatePolicy.hardware) {
            hardware.disconnectHardware();
        } else {
            // For non-hardware policies the device is disconnected through the handler registry
            // before screens are cleaned up.
            HandlerRegistry.getInstance().getHardwareConnectionHandler().disconnectHwDevice();
            if (AppUtils.findActivityByName("HardwareConnectActivity") != null) {
                // Walks the stack from the top down. Connect-flow screens are kept and every other
                // activity is finished. The walk stops at HardwareConnectActivity, so anything
                // below it survives.
                for (int x = session.activityStack.size() - 1; x >= 0; x--) {
                    String tmpactivitystr = session.activityStack.get(x).getClass().getSimpleName();
                    // Matching uses plain getSimpleName strings, so renaming any of these activity
                    // classes changes which screens are kept.
                    if (tmpactivitystr.equals("HardwareConnectActivity") || tmpactivitystr.equals("TransactionActivity") || tmpactivitystr.equals("EnterPinActivity") || tmpactivitystr.equals("DisplayMessageActivity")) {

                        if (session.activityStack.get(x).getClass().getSimpleName().equals("HardwareConnectActivity")) {
                            //enable select Button
                            session.activityStack.get(x).findViewById(R.id.btn_hardware_search).setEnabled(true);
                            session.activityStack.get(x).findViewById(R.id.device_list).setEnabled(true);
                            break;
                        }
                    } else {
                        session.activityStack.get(x).finish();
                    }
                }
            } else {
                // Without a connect screen, only the four hardware PIN, message and transaction
                // activities are finished, wherever they sit in the stack.
                for (int x = session.activityStack.size() - 1; x >= 0; x--) {
                    String tmpactivitystr = session.activityStack.get(x).getClass().getSimpleName();
                    if (tmpactivitystr.equals("HardwareChangePinActivity") || tmpactivitystr.equals("HardwareDisplayMessageActivity") || tmpactivitystr.equals("HardwareEnterPinActivity") || tmpactivitystr.equals("HardwareTransactionActivity")) {
                        session.activityStack.get(x).finish();
                    }
                }
            }
        }
        session.busy = false;
        // Whichever branch ran, the session ends as LOGGED_IN and hardware data is reset.
        session.loginState = ThemePalettes.LoginState.LOGGED_IN;
        AppFlowController.INSTANCE.resetHardwareData();
    }

}
