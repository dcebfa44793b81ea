/*
 * Handles text display messages. With the inbox enabled, it stores the message and may stop when
 * the message list is visible. It then marks a NEW current message as ACCEPTED and either opens
 * the display screen or adds a Bundle to appState.savedStates. The hardware display callbacks are
 * empty. The single instance is pointed at the latest MainActivity on every getInstance call.
 */
package com.selrira.midapp.astdemo.callback.display;

import android.app.Activity;
import android.os.Bundle;

import app.bridge.BrowserHost;
import app.bridge.model.ProductType;
import app.bridge.model.Severity;

import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.messenger.gui.MessageListActivity;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.database.MessageStore;
import com.selrira.midapp.astdemo.model.SessionData;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

import java.util.ArrayList;

public class DisplayMessageHandlerVD extends DisplayMessageHandlerBase {
    private static DisplayMessageHandlerVD instance;
    private AppState appState = AppState.INSTANCE;
    private MainActivity mainActivity;

    private DisplayMessageHandlerVD(MainActivity mainActivity, BrowserHost deviceConnection) {
        this.mainActivity = mainActivity;
    }

    public static DisplayMessageHandlerVD getInstance(MainActivity mainActivity, BrowserHost deviceConnection) {
        if (instance == null) {
            instance = new DisplayMessageHandlerVD(mainActivity, deviceConnection);
        } else {
            instance.mainActivity = mainActivity;
        }
        return instance;
    }

    // message to display arrived
    @Override
    public final void onDisplayMessage(ProductType connection, String message, Severity severity) {
        this.connection = connection;
        Logger.logWithException(1, "onDisplayMessage called on class DisplayMessageHandlerVD", null);
        Logger.logWithException(1, message + ", " + severity.name(), null);
        if(ConfigHolder.INSTANCE.useInbox) {
            // hardwareLocked takes the result of insertMessage and decides both the early returns
            // and the session update below.
            AppState.INSTANCE.hardwareLocked = MessageStore.insertMessage(message, AppUtils.getTopActivity());
            if (AppState.INSTANCE.hardwareLocked) {
                if (AppUtils.findActivityByName("MessageListActivity") != null) {
                    ((MessageListActivity) AppUtils.findActivityByName("MessageListActivity")).reload();
                }
                // Stops when the list screen is on top; it was already reloaded above.
                if (AppUtils.getTopActivity().getClass().getSimpleName().equals("MessageListActivity")) {
                    return;
                }
                ArrayList<Activity> activities = appState.activityStack;
                // activities.size() - 2 is the entry beneath the top; with a single activity the
                // size check skips the lookup.
                if(activities.size() > 1 && activities.get(activities.size() - 2).getClass().getSimpleName().equals("MessageListActivity")){
                    return;
                }
            }
        }
        try {
            // hardwareLocked is only read when useInbox is true, and in that case it was just set
            // above, so an older value never decides this branch.
            if(ConfigHolder.INSTANCE.useInbox  && appState.hardwareLocked) {
                SessionData sessionData = MessageStore.loadCurrentMessage(AppUtils.getTopActivity());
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

            // Unlike the combined handler, updateRequired is ignored, and the queue is neither
            // sorted nor announced with a notification.
            if (!MainActivity.uiActive) {
                appState.savedStates.add(instanceState);
            } else {
                // Clearing uiActive before opening makes a following message take the queue
                // branch.
                MainActivity.uiActive = false;
                mainActivity.openDisplayMessage(instanceState);
            }
        } catch (Exception e) {
            Logger.logWithException(3, "on display message failed SW.", e);
        }
    }

    /**
     * Hardware display begin and end do nothing in this handler.
     */
    @Override
    public void onInfoHardwareDisplayMessageBegin() {
    }

    @Override
    public void onInfoHardwareDisplayMessageEnd() {
    }
}
