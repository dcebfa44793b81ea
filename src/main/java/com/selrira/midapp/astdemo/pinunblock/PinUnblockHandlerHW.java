/*
 * Runs the PIN unblock flow for hardware login as one shared instance. onPinUnblockBegin opens or
 * re-enables the reactivation screen, and doPinUnblock forwards both codes to BrowserHost.
 * onPinUnblockEnd stores the status in lastStatus and shows a dialog with this object as its
 * listener. onClick acts on lastStatus, so it must come after onPinUnblockEnd. Unlike
 * PinUnblockHandlerBoth, it keeps no activity and leaves the hardware device unchanged on success.
 */
package com.selrira.midapp.astdemo.pinunblock;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import app.bridge.BrowserHost;
import app.bridge.model.AstStatus;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.login.HardwareLoginHandler;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.PinBlockedActivity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.gui.login.HardwareLoginActivity;
import com.selrira.midapp.astdemo.gui.reactivation.HardwareReactivateActivity;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

public class PinUnblockHandlerHW extends PinUnblockHandler implements DialogInterface.OnClickListener {

    private AppState appState = AppState.INSTANCE;
    private ConfigHolder config = ConfigHolder.INSTANCE;
    private BrowserHost functions;
    /**
     * Set by onPinUnblockEnd and read by onClick. It is null before the first result.
     */
    private AstStatus lastStatus;
    private static PinUnblockHandlerHW instance;

    /**
     * ac is not stored; only the BrowserHost is kept.
     */
    private PinUnblockHandlerHW(MainActivity ac, BrowserHost functions) {
        this.functions = functions;
    }

    /**
     * Only the first call builds the handler. Later arguments are ignored, including a different
     * BrowserHost.
     */
    public static PinUnblockHandlerHW getInstance(MainActivity ac,
                                                  BrowserHost functions) {
        if (instance == null) {
            instance = new PinUnblockHandlerHW(ac, functions);
        }
        return instance;
    }

    @Override
    public void onPinUnblockBegin() {
        Logger.logWithException(2, "onPinUnblockBegin called on class PinUnblockHandlerHW", null);

        ProgressDialogs.dismissConnectingDialog();
        // If the reactivation screen is open, only its activate button is re-enabled. Otherwise
        // the flow step is set and a screen is chosen by showPinUnblockDialog.
        if (AppUtils.findActivityByName("HardwareReactivateActivity") != null) {
            (AppUtils.findActivityByName("HardwareReactivateActivity")).findViewById(R.id.btn_reactivate_activate)
                    .setEnabled(true);
        } else {
            appState.currentStep = ThemePalettes.FlowStep.UNBLOCK_PIN;
            if (config.showPinUnblockDialog) {
                AppFlowController.INSTANCE.startActivityOfClass(
                        AppUtils.getTopActivity(),
                        HardwareReactivateActivity.class);
            } else {
                AppFlowController.INSTANCE.startActivityOfClass(
                        AppUtils.getTopActivity(), PinBlockedActivity.class);
            }
        }
    }

    /**
     * The first parameter is passed first. A null value for either one throws before the
     * BrowserHost call.
     */
    @Override
    public void doPinUnblock(String pin, String puk) {
        Logger.logWithException(1, "doPinUnblock", null);
        functions.doPinUnblock(pin.toCharArray(), puk.toCharArray());
    }

    @Override
    public void onPinUnblockEnd(AstStatus status, int retriesLeft) {
        Logger.logWithException(2, "onPinUnblockEnd called on class PinUnblockHandlerHW", null);
        Logger.logWithException(2, status.name() + ", " + retriesLeft, null);
        ProgressDialogs.dismissConnectingDialog();

        lastStatus = status;
        // Both branches show a dialog with this object as its listener, so the follow-up happens
        // in onClick.
        if (status == AstStatus.OK) {
            AppUtils.saveSettings();
            MainActivity.uiActive = false;
            AlertDialogs.showMessageResource(R.string.app_reactivated, this, false);
        } else {
            String message = "";
            // Example: retriesLeft 1 shows the retries text followed by " 1"; 0 or less shows the
            // max-retries text instead.
            if (retriesLeft > 0) {
                message += (AppUtils.getTopActivity().getString(R.string.err_retries)
                        + " " + retriesLeft);
            } else {
                message += (AppUtils.getTopActivity().getString(R.string.err_max_retries));
            }
            AlertDialogs.showAlert(R.string.hardware_not_reactivated, message, this,
                    false);
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // busy is cleared for every status before its case runs.
        appState.busy = false;

        switch (lastStatus) {

            // Looks at the activity just below the top of activityStack, so at least two must be
            // there. If it is HardwareLoginActivity, finishing the top returns to it. Otherwise a
            // HardwareLoginActivity is started with DISABLE_LOGIN from the login handler's isIdle,
            // and that handler must be a HardwareLoginHandler for the cast to work.
            case OK:
                if (appState.activityStack.get(appState.activityStack.size() - 2).getClass().getSimpleName()
                        .equals("HardwareLoginActivity")) {
                    AppUtils.getTopActivity().finish();
                } else {
                    Activity topActivity = AppUtils.getTopActivity();
                    Intent i = new Intent(topActivity, HardwareLoginActivity.class);
                    i.putExtra("DISABLE_LOGIN", ((HardwareLoginHandler) HandlerRegistry.getInstance()
                            .getLoginHandler()).isIdle());
                    topActivity.startActivity(i);
                    topActivity.finish();
                }
                break;

            // Resets HardwareReactivateActivity's fields when that screen is open.
            case INVALID_PUK:
                HardwareReactivateActivity a1 = (HardwareReactivateActivity) AppUtils
                        .findActivityByName("HardwareReactivateActivity");
                if (a1 != null) {
                    a1.resetFields();
                }
                break;

            // Every other status disconnects the hardware.
            default:
                AppFlowController.INSTANCE.disconnectHardware();
        }

    }

}
