/*
 * Handles only the hardware display message callbacks. Begin opens the hardware-display screen
 * when the UI is marked free, or else adds a Bundle to appState.savedStates. End closes that
 * screen if it is on top and then runs the queue. onDisplayMessage is empty, so text messages that
 * reach this handler are dropped.
 */
package com.selrira.midapp.astdemo.callback.display;

import android.app.Activity;
import android.os.Bundle;

import app.bridge.BrowserHost;
import app.bridge.model.ConfirmationType;
import app.bridge.model.ProductType;
import app.bridge.model.Severity;

import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

public class DisplayMessageHandlerHW extends DisplayMessageHandlerBase {

    private static DisplayMessageHandlerHW instance;
    private AppState appState = AppState.INSTANCE;
    private MainActivity mainActivity;

    private DisplayMessageHandlerHW(MainActivity mainActivity, BrowserHost deviceConnection) {
        this.mainActivity = mainActivity;
    }

    /**
     * One shared instance; each call points it at the given MainActivity.
     */
    public static DisplayMessageHandlerHW getInstance(MainActivity mainActivity, BrowserHost deviceConnection) {
        if (instance == null) {
            instance = new DisplayMessageHandlerHW(mainActivity, deviceConnection);
        } else {
            instance.mainActivity = mainActivity;
        }
        return instance;
    }

    // hardware display message finished
    @Override
    public void onInfoHardwareDisplayMessageEnd() {
        Logger.logWithException(1, "onInfoHardwareDisplayMessageEnd called on class DisplayMessageHandlerHW", null);
        Activity activity = AppUtils.getTopActivity();
        if(activity.getClass().getSimpleName().equals("HardwareDisplayMessageActivity")){
            activity.finish();
        }
        // Unlike the combined handler, the queue runs every time, whether or not the hardware
        // screen was on top, and no queued begin Bundle is removed first.
        AppFlowController.INSTANCE.runQueue();
    }

    // hardware display message started
    @Override
    public void onInfoHardwareDisplayMessageBegin() {
        Logger.logWithException(1, "onInfoHardwareDisplayMessageBegin called on class DisplayMessageHandlerHW", null);
        // Only uiActive is checked; appState.updateRequired is not considered here.
        if (MainActivity.uiActive) {
            appState.confirmationType = ConfirmationType.HARDWARE_CONFIRMATION.getCode();
            if(appState.currentStep != ThemePalettes.FlowStep.HARDWARE_DEVICE_NAME_CANCELLED) {
                appState.currentStep = ThemePalettes.FlowStep.HARDWARE_DISPLAY_MESSAGE;
            }
            mainActivity.openHardwareDisplayMessage();
        } else {
            // The Bundle is kept only in the queue, with no reference held here; no DEVICE key is
            // set, the queue is not sorted and no notification is shown.
            Bundle pendingMessageBundle = new Bundle();
            pendingMessageBundle.putInt("QUEUE_PRIORITY", 3);
            pendingMessageBundle.putInt("QUEUE_TYPE", 3);
            appState.savedStates.add(pendingMessageBundle);
        }
    }

    @Override
    public final void onDisplayMessage(ProductType connection, String message, Severity severity) {

    }
}
