/*
 * Handles the transport PIN step for the hardware-only flow through one shared instance.
 * doTransportPin stores a copy of the PIN in the password field and forwards the username and PIN
 * to the library delegate. The library reports back through onTransportPinBegin, which shows the
 * right entry screen or queues the callback, and through onTransportPinEnd, which gives the stored
 * PIN to the hardware login handler or shows an error. Confirming that error restarts the app.
 * onTransportPinEnd wipes the shared password field, so it depends on doTransportPin having run
 * before it.
 */
package com.selrira.midapp.astdemo.transportpin;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import app.bridge.BrowserHost;
import app.bridge.model.AstStatus;
import app.bridge.model.ProductType;
import app.bridge.model.SmartCardStatus;

import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.login.HardwareLoginHandler;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.gui.transportpin.HardwareTransportPinActivity;
import com.selrira.midapp.astdemo.gui.transportpin.HardwareTransportPinPukActivity;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes.FlowStep;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.Logger;

import java.util.Arrays;

/**
 * Transport PIN handler that restarts the app when an error dialog is confirmed
 */
public class TransportPinHandlerHW extends TransportPinHandler implements DialogInterface.OnClickListener {

    private static TransportPinHandlerHW instance;
    private AppState appState = AppState.INSTANCE;
    private BrowserHost delegate;
    private MainActivity activity;
    /**
     * Holds the PIN between doTransportPin and onTransportPinEnd; it is filled with '\0' once the
     * result is handled.
     */
    private char[] password;

    /**
     * The library instance is kept as the delegate for doTransportPin.
     */
    private TransportPinHandlerHW(MainActivity mainActivity, BrowserHost libraryBoth) {
        delegate = libraryBoth;
        activity = mainActivity;
    }

    /**
     * Only the first call builds the instance. Later calls return it with the activity passed in
     * and ignore the library.
     */
    public static TransportPinHandlerHW getInstance(MainActivity mainActivity, BrowserHost libraryBoth) {
        if (instance == null) {
            instance = new TransportPinHandlerHW(mainActivity, libraryBoth);
        } else {
            instance.activity = mainActivity;
        }

        return instance;
    }

    @Override
    public final void doTransportPin(String username, String pin) {
        Logger.logWithException(1, "doTransportPin", null);
        // Each toCharArray call gives a fresh array, so the array kept here is not the one handed
        // to the delegate, and zeroing it later leaves the delegate's arrays alone.
        password = Arrays.copyOf(pin.toCharArray(), pin.toCharArray().length);
        // A null username is passed to doTransportPin as null.
        if (username == null) {
            delegate.doTransportPin(null, pin.toCharArray());
        } else {
            delegate.doTransportPin(username.toCharArray(), pin.toCharArray());
        }
    }

    @Override
    public final void onTransportPinEnd(AstStatus status) {
        Logger.logWithException(2, "onTransportPinEnd called on class TransportPinHandlerHW", null);
        Logger.logWithException(2, status.name(), null);
        // Compares by identity; enum constants are unique, so this matches only OK.
        if (status == AstStatus.OK) {
            // The login handler in the registry must be a HardwareLoginHandler here, or the cast
            // throws ClassCastException before storePin runs.
            appState.currentStep = FlowStep.SET_PIN_PUK_FINISHED;
            ((HardwareLoginHandler) HandlerRegistry.getInstance().getLoginHandler()).storePin(password);
        } else {
            // The connecting dialog is dismissed first; then the status code is shown with this
            // object as the listener, so pressing the button calls onClick.
            ProgressDialogs.dismissConnectingDialog();
            AlertDialogs.showInternalError(status.getCode(), TransportPinHandlerHW.this);
        }

        // delete password
        Arrays.fill(password, '\0');
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Unlike the combined handler, an error in this flow restarts the whole app.
        AppFlowController.INSTANCE.restartApp();
    }

    @Override
    public final void onTransportPinBegin(SmartCardStatus status) {
        Logger.logWithException(2, "onTransportPinBegin called on class " +
                "TransportPinHandlerHW", null);
        Logger.logWithException(2, status.name(), null);

        // Marks the inherited connection field as MIDENTITY and moves the flow to SET_PIN_PUK
        // before choosing a screen.
        connection = ProductType.MIDENTITY;
        appState.currentStep = FlowStep.SET_PIN_PUK;

        ProgressDialogs.dismissConnectingDialog();
        // When the UI is inactive, only a bundle with CALLBACK set to onTransportPinBegin is added
        // to savedStates and no activity starts.
        if (MainActivity.uiActive) {
            // Only SC_NEED_PIN leads to the PIN-only screen; any other card status leads to the
            // screen that also asks for the PUK.
            if (status == SmartCardStatus.SC_NEED_PIN) {
                activity.startActivity(new Intent(activity, HardwareTransportPinActivity.class));
            } else {
                activity.startActivity(new Intent(activity, HardwareTransportPinPukActivity.class));
            }
        } else {
            Bundle callbackBundle = new Bundle();
            callbackBundle.putString("CALLBACK", "onTransportPinBegin");
            appState.savedStates.add(callbackBundle);
        }
    }
}
