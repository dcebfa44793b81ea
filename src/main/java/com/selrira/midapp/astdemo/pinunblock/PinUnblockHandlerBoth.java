/*
 * Handles the PIN unblock flow as one shared instance, passing between SDK callbacks and screens.
 * onPinUnblockBegin opens or re-enables the reactivation screen, and doPinUnblock passes the two
 * codes to BrowserHost. onPinUnblockEnd stores the status in lastStatus and shows a dialog with
 * this object as its click listener. onClick then acts on lastStatus, so it relies on
 * onPinUnblockEnd having run first. A successful unblock also saves settings, clears
 * MainActivity.uiActive and sets the hardware device to MIDENTITY.
 */
package com.selrira.midapp.astdemo.pinunblock;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import app.bridge.BrowserHost;
import app.bridge.model.AstStatus;
import app.bridge.model.ProductType;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.login.LoginHandlerBoth;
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

import java.util.ArrayList;

public class PinUnblockHandlerBoth extends PinUnblockHandler implements DialogInterface.OnClickListener {

    private AppState appState = AppState.INSTANCE;
    private ConfigHolder config = ConfigHolder.INSTANCE;
    private BrowserHost functions;
    /**
     * Set by onPinUnblockEnd and read by onClick. It is null until the first result arrives.
     */
    private AstStatus lastStatus;
    /**
     * Replaced on each getInstance call and used only in onClick, to open an update from a saved
     * state.
     */
    private MainActivity mainActivity;
    private static PinUnblockHandlerBoth instance;

    private PinUnblockHandlerBoth(MainActivity ac, BrowserHost functions) {
        this.functions = functions;
        mainActivity = ac;
    }

    /**
     * Only the first call's BrowserHost is kept; the activity is replaced on each call.
     */
    public static PinUnblockHandlerBoth getInstance(MainActivity ac,
                                                    BrowserHost functions) {
        if (instance == null) {
            instance = new PinUnblockHandlerBoth(ac, functions);
        } else {
            instance.mainActivity = ac;
        }
        return instance;
    }

    @Override
    public void onPinUnblockBegin() {
        Logger.logWithException(2, "onPinUnblockBegin called on class PinUnblockHandlerBoth", null);

        ProgressDialogs.dismissConnectingDialog();
        // If the reactivation screen is already open, only its activate button is re-enabled.
        // Otherwise the flow step is set and the reactivation or PIN-blocked screen opens,
        // depending on showPinUnblockDialog.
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
     * The first parameter is passed first to BrowserHost.doPinUnblock. A null value for either one
     * throws before the call.
     */
    @Override
    public void doPinUnblock(String pin, String puk) {
        Logger.logWithException(1, "doPinUnblock", null);
        functions.doPinUnblock(pin.toCharArray(), puk.toCharArray());
    }

    @Override
    public void onPinUnblockEnd(AstStatus status, int retriesLeft) {
        Logger.logWithException(2, "onPinUnblockEnd called on class PinUnblockHandlerBoth", null);
        Logger.logWithException(2, status.name() + ", " + retriesLeft, null);
        ProgressDialogs.dismissConnectingDialog();

        lastStatus = status;
        // Both branches show a dialog with this object as its listener, so the follow-up happens
        // in onClick.
        if (status == AstStatus.OK) {
            AppUtils.saveSettings();
            MainActivity.uiActive = false;
            appState.hardwareDevice = ProductType.MIDENTITY;
            AlertDialogs.showMessageResource(R.string.app_reactivated, this, false);
        } else {
            String message = "";
            // Example: retriesLeft 3 shows the retries text followed by " 3"; 0 or less shows the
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

        // cases are AstStatus ordinals: 0 is OK, 18 is INVALID_PUK
        switch (lastStatus.ordinal()) {

            // Looks at the activity just below the top of activityStack, so at least two must be
            // there. If that activity is HardwareLoginActivity, finishing the top returns to it.
            // Otherwise a HardwareLoginActivity is started with DISABLE_LOGIN taken from the login
            // handler's isIdle, and that handler must be a LoginHandlerBoth for the cast to work.
            case 0:
                Activity topActivity = AppUtils.getTopActivity();
                ArrayList<Activity> activityStack = appState.activityStack;
                if (activityStack.get(activityStack.size() - 2).getClass().getSimpleName()
                        .equals("HardwareLoginActivity")) {
                    topActivity.finish();
                } else {
                    Intent i = new Intent(topActivity, HardwareLoginActivity.class);
                    i.putExtra("DISABLE_LOGIN", ((LoginHandlerBoth) HandlerRegistry.getInstance()
                            .getLoginHandler()).isIdle());
                    topActivity.startActivity(i);
                    topActivity.finish();
                }
                break;

            // Opens the first saved state through the stored MainActivity, closes the top screen
            // and then removes that state. savedStates must not be empty.
            case 1:
                mainActivity.openUpdate(appState.savedStates.get(0));
                AppUtils.getTopActivity().finish();
                appState.savedStates.remove(0);
                break;

            // Clears the three reactivation inputs on the top screen and re-enables its activate
            // button.
            case 12:
                AppUtils.setViewText(AppUtils.getTopActivity(), R.id.reactivate_actnumber, "");
                AppUtils.setViewText(AppUtils.getTopActivity(), R.id.reactivate_pin, "");
                AppUtils.setViewText(AppUtils.getTopActivity(), R.id.reactivate_pin_reenter, "");
                AppUtils.getTopActivity().findViewById(R.id.btn_reactivate_activate).setEnabled(true);
                break;

            case 13:
                AppFlowController.INSTANCE.restartApp();
                break;

            // Resets HardwareReactivateActivity's fields when that screen is open.
            case 18:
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
