/*
 * Drives the transport PIN step for the combined flow through one shared instance. doTransportPin
 * keeps a copy of the PIN and sends both values to the library. The library then answers with
 * onTransportPinBegin and onTransportPinEnd. onTransportPinBegin opens the PIN or PIN-and-PUK
 * screen, or queues a bundle when the UI is not active. onTransportPinEnd hands the kept PIN to
 * the login handler on success, or shows an error dialog whose confirmation disconnects the
 * hardware; it reads the password field that doTransportPin fills, so doTransportPin must run
 * first.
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
import com.selrira.midapp.astdemo.login.LoginHandlerBoth;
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
 * Transport PIN handler that disconnects the hardware when an error dialog is confirmed
 */
public class TransportPinHandlerBoth extends TransportPinHandler implements DialogInterface.OnClickListener {


    private static TransportPinHandlerBoth instance;
    private AppState appState = AppState.INSTANCE;
    private BrowserHost delegate;
    private MainActivity activity;
    /**
     * PIN copy kept from doTransportPin until onTransportPinEnd, which passes it on and then
     * overwrites every char with '\0'.
     */
    private char[] password;

    private TransportPinHandlerBoth(MainActivity mainActivity, BrowserHost libraryBoth) {
        delegate = libraryBoth;
        activity = mainActivity;
    }

    /**
     * Only the first call builds the instance. Later calls return it with the activity passed in
     * and ignore the library.
     */
    public static TransportPinHandlerBoth getInstance(MainActivity mainActivity, BrowserHost libraryBoth) {
        if (instance == null) {
            instance = new TransportPinHandlerBoth(mainActivity, libraryBoth);
        } else {
            instance.activity = mainActivity;
        }

        return instance;
    }

    @Override
    public final void doTransportPin(String username, String pin) {
        Logger.logWithException(1, "doTransportPin", null);
        // String.toCharArray returns a new array on each call, so the arrays sent to the library
        // are separate from this copy, and wiping this copy later does not touch them.
        password = Arrays.copyOf(pin.toCharArray(), pin.toCharArray().length);
        if (username == null) {
            delegate.doTransportPin(null, pin.toCharArray());
        } else {
            delegate.doTransportPin(username.toCharArray(), pin.toCharArray());
        }
    }

    @Override
    public final void onTransportPinEnd(AstStatus status) {
        Logger.logWithException(2, "onTransportPinEnd called on class TransportPinHandlerBoth", null);
        Logger.logWithException(2, status.name(), null);
        // Compares the enum names rather than the constants; for the same enum type both give the
        // same answer.
        if (status.name().equals(AstStatus.OK.name())) {
            // On success the step is marked finished and the PIN goes to the login handler, which
            // the registry must hold as a LoginHandlerBoth or the cast throws ClassCastException.
            appState.currentStep = FlowStep.SET_PIN_PUK_FINISHED;
            ((LoginHandlerBoth) HandlerRegistry.getInstance().getLoginHandler()).setPin(password);
        } else {
            // On failure the connecting dialog is closed before the error alert appears; this
            // handler is the alert's click listener, so confirming it runs onClick.
            ProgressDialogs.dismissConnectingDialog();
            AlertDialogs.showInternalError(status.getCode(), TransportPinHandlerBoth.this);
        }

        // delete password
        Arrays.fill(password, '\0');
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Confirming the error alert disconnects the hardware rather than restarting the app.
        AppFlowController.INSTANCE.disconnectHardware();
    }

    @Override
    public final void onTransportPinBegin(SmartCardStatus status) {
        Logger.logWithException(2, "onTransportPinBegin called on class " +
                "TransportPinHandlerBoth", null);
        Logger.logWithException(2, status.name(), null);

        // Sets the connection field inherited from the base class to MIDENTITY before any PIN
        // screen opens.
        connection = ProductType.MIDENTITY;
        appState.currentStep = FlowStep.SET_PIN_PUK;

        ProgressDialogs.dismissConnectingDialog();
        // With no active UI no screen is started; instead a bundle naming this callback is added
        // to the shared savedStates list.
        if (MainActivity.uiActive) {
            // SC_NEED_PIN opens the PIN-only screen, and every other status opens the PIN-and-PUK
            // screen.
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
