/*
 * Handles the end of a user deactivation and starts new ones. doDeactivate passes a user to the
 * bridge connection that was stored when the single instance was first created. onDeactivateEnd
 * rebuilds the login screen's user list from AppState.INSTANCE.userList when the result is OK. The
 * instance is created once, and later getInstance arguments do not replace the stored connection.
 */
package com.selrira.midapp.astdemo.callback.deactivation;

import app.bridge.BrowserHost;
import app.bridge.model.AstStatus;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.login.LoginActivity;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeactivationHandler extends DeactivationHandlerBase {
    private static DeactivationHandler instance;

    private BrowserHost deviceConnection;

    private DeactivationHandler(MainActivity mainActivity, BrowserHost deviceConnection) {
        this.deviceConnection = deviceConnection;
    }

    /**
     * Returns the one shared handler; only the connection passed on the first call is kept.
     */
    public static DeactivationHandler getInstance(MainActivity mainActivity, BrowserHost deviceConnection) {
        if (instance == null) {
            instance = new DeactivationHandler(mainActivity, deviceConnection);
        }
        return instance;
    }

    // deactivation finished
    @Override
    public void onDeactivateEnd(AstStatus result, List<String> userIds) {
        Logger.logWithException(1, "onDeactivateEnd called on class DeactivationHandler", null);
        Logger.logWithException(1, result.name(), null);
        // Only an OK result touches the UI; any other status is just logged and the login list
        // stays as it was.
        if (result == AstStatus.OK) {
            LoginActivity loginActivity = (LoginActivity) AppUtils.findActivityByName("LoginActivity");
            // The SDK names the users it removed; the login screen gets the users that remain,
            // without its "request activation" entry, so an empty list means none is left.
            List<String> remaining = new ArrayList<>(AppState.INSTANCE.userList);
            // Example: userList [u1, menu entry, u2, u3] with userIds [u2] leaves [u1, u3]; remove
            // drops only the first matching menu entry, while removeAll drops every match.
            remaining.remove(loginActivity.getString(R.string.menu_request_activation));
            remaining.removeAll(userIds);
            userIds = remaining;
            // Only lists of two or more are sorted; the sort works on the copy, so
            // AppState.INSTANCE.userList keeps its order.
            if (userIds != null && userIds.size() > 1) {
                Collections.sort(userIds);
            }
            loginActivity.setUserList(userIds);
        }
    }

    @Override
    public void doDeactivate(String user) {
        Logger.logWithException(1, "doDeactivate", null);
        // Forwards the user name unchanged to the stored connection; nothing is returned to the
        // caller.
        deviceConnection.doDeactivate(user);
    }
}
