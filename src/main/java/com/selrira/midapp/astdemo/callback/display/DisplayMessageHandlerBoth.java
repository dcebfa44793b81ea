/*
 * Routes display requests from the bridge to the screen. When the main UI is marked free and no
 * update is required, it opens the display or hardware-display screen directly. Otherwise it adds
 * a Bundle to appState.savedStates, sorts that queue and posts a notification. With the inbox
 * enabled, onDisplayMessage first stores the message and may stop early when the message list is
 * on top or just beneath it. A single instance is kept, and each getInstance call points it at the
 * latest MainActivity.
 */
package com.selrira.midapp.astdemo.callback.display;

import android.app.Activity;
import android.os.Bundle;

import app.bridge.BrowserHost;
import app.bridge.model.ConfirmationType;
import app.bridge.model.ProductType;
import app.bridge.model.Severity;

import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.messenger.gui.MessageListActivity;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes;
import com.selrira.midapp.astdemo.database.MessageStore;
import com.selrira.midapp.astdemo.model.SessionData;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

import java.util.ArrayList;

/*
 * Display requests that cannot be shown right away are stored as Bundle objects in the app state queue.
 */
public class DisplayMessageHandlerBoth extends DisplayMessageHandlerBase {

    private static DisplayMessageHandlerBoth instance;
    private AppState appState = AppState.INSTANCE;
    private MainActivity mainActivity;
    private AppFlowController hardwareDisplayController = AppFlowController.INSTANCE;

    /**
     * Holds the last queued hardware-message Bundle so the end callback can remove that same
     * object from the queue; each queued begin overwrites it, and it stays set after removal.
     */
    private Bundle pendingMessageBundle = null;

    private DisplayMessageHandlerBoth(MainActivity mainActivity, BrowserHost deviceConnection) {
        this.mainActivity = mainActivity;
    }

    /**
     * Creates the instance once; later calls keep it but switch it to the given MainActivity.
     */
    public static DisplayMessageHandlerBoth getInstance(MainActivity mainActivity, BrowserHost deviceConnection) {
        if (instance == null) {
            instance = new DisplayMessageHandlerBoth(mainActivity, deviceConnection);
        } else {
            instance.mainActivity = mainActivity;
        }
        return instance;
    }

    // hardware display message finished
    @Override
    public void onInfoHardwareDisplayMessageEnd() {
        Logger.logWithException(1, "onInfoHardwareDisplayMessageEnd called on class DisplayMessageHandlerBoth", null);
        // Drops the queued begin request so it is not replayed after the hardware message has
        // ended.
        appState.savedStates.remove(pendingMessageBundle);
        Activity activity = AppUtils.getTopActivity();
        // Only when the hardware screen is on top is it closed and the queue run; otherwise only
        // updateNotificationCount is called.
        if(activity.getClass().getSimpleName().equals("HardwareDisplayMessageActivity")){
            activity.finish();
            hardwareDisplayController.runQueue();
        } else {
            hardwareDisplayController.updateNotificationCount();
        }
    }

    // hardware display message started
    @Override
    public void onInfoHardwareDisplayMessageBegin() {
        Logger.logWithException(1, "onInfoHardwareDisplayMessageBegin called on class DisplayMessageHandlerBoth", null);
        // The screen opens directly only if the UI is marked free and no update is required; in
        // every other case the request waits in the queue.
        if(MainActivity.uiActive && !appState.updateRequired){
            appState.confirmationType = ConfirmationType.HARDWARE_CONFIRMATION.getCode();
            // currentStep is not overwritten while it holds HARDWARE_DEVICE_NAME_CANCELLED.
            if(appState.currentStep != ThemePalettes.FlowStep.HARDWARE_DEVICE_NAME_CANCELLED) {
                appState.currentStep = ThemePalettes.FlowStep.HARDWARE_DISPLAY_MESSAGE;
            }
            mainActivity.openHardwareDisplayMessage();
        } else {
            pendingMessageBundle = new Bundle();
            // Queued with priority 3 and type 3, while display-message entries below use priority
            // 4; sortQueue runs after each add.
            pendingMessageBundle.putInt("QUEUE_PRIORITY", 3);
            pendingMessageBundle.putInt("QUEUE_TYPE", 3);
            pendingMessageBundle.putString("DEVICE", ProductType.MIDENTITY.name());
            appState.savedStates.add(pendingMessageBundle);
            hardwareDisplayController.sortQueue();
            // A read-only notification is used while an interaction screen is shown, a regular one
            // otherwise.
            if(AppFlowController.isInteractionActivityShown()){
                hardwareDisplayController.showReadOnlyNotification(AppUtils.getTopActivity());
            } else {
                hardwareDisplayController.showNotification(AppUtils.getTopActivity());
            }
        }
    }

    // message to display arrived
    @Override
    public final void onDisplayMessage(ProductType connection, String message, Severity severity) {
        // Records the connection in the inherited field before any early return below.
        this.connection = connection;
        Logger.logWithException(1, "onDisplayMessage called on class DisplayMessageHandlerBoth", null);
        Logger.logWithException(1, message + ", " + severity.name(), null);
        if(ConfigHolder.INSTANCE.useInbox) {
            // The result of insertMessage is stored in hardwareLocked, which also gates the early
            // returns and the session update in the try block.
            AppState.INSTANCE.hardwareLocked = MessageStore.insertMessage(message, AppUtils.getTopActivity());
            if (AppState.INSTANCE.hardwareLocked) {
                if (AppUtils.findActivityByName("MessageListActivity") != null) {
                    ((MessageListActivity) AppUtils.findActivityByName("MessageListActivity")).reload();
                }
                // The method returns without opening a screen when the message list is on top; the
                // reload above is then the only UI update.
                if (AppUtils.getTopActivity().getClass().getSimpleName().equals("MessageListActivity")) {
                    return;
                }
                ArrayList<Activity> activities = appState.activityStack;
                // Example: stack [Main, MessageList, Detail] has size 3, so index 1 is checked,
                // matches MessageList, and the method returns.
                if(activities.size() > 1 && activities.get(activities.size() - 2).getClass().getSimpleName().equals("MessageListActivity")){
                    return;
                }
            }
        }
        try {
            if(ConfigHolder.INSTANCE.useInbox && appState.hardwareLocked) {
                SessionData sessionData = MessageStore.loadCurrentMessage(AppUtils.getTopActivity());
                // A current message still marked NEW is set to ACCEPTED before it is shown or
                // queued.
                if (sessionData.getScreen() == SessionData.RequestStatus.NEW) {
                    MessageStore.updateMessageState(sessionData.getCode(), SessionData.RequestStatus.ACCEPTED, AppUtils.getTopActivity());
                }
            }
            Bundle instanceState = new Bundle();
            instanceState.putString("DEVICE", connection.name());
            instanceState.putString("DISPLAY_DATA", message);
            instanceState.putInt("QUEUE_PRIORITY", 4);
            instanceState.putString("MESSAGE_TYPE", severity.name());
            instanceState.putString("CALLBACK", "onDisplayMessage");

            if (MainActivity.uiActive && !appState.updateRequired) {
                // uiActive is cleared before opening, so a second message that arrives meanwhile
                // takes the queue branch instead.
                MainActivity.uiActive = false;
                mainActivity.openDisplayMessage(instanceState);
            } else {
                appState.savedStates.add(instanceState);
                hardwareDisplayController.sortQueue();
                if(AppFlowController.isInteractionActivityShown()){
                    hardwareDisplayController.showReadOnlyNotification(AppUtils.getTopActivity());
                } else {
                    hardwareDisplayController.showNotification(AppUtils.getTopActivity());
                }
            }
        } catch (Exception e) {
            // Any exception in the try block is logged and not rethrown.
            Logger.logWithException(3, "on display message failed BOTH.", e);
        }
    }
}
