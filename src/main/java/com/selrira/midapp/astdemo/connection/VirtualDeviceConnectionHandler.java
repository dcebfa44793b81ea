/*
 * Reacts to server connection changes for the virtual device, keyed by the state's ordinal.
 * Depending on the ordinal, it resets the session, clears the lost-connection spinner and resumes
 * the camera preview, shows a non-cancelable spinner after stopping the preview, or logs the user
 * out with an alert. The spinner is held in appState.progressDialog together with appState.busy,
 * which the show and dismiss helpers set together. checkServerReachable forwards to the bridge,
 * and device connection changes are only logged.
 */
package com.selrira.midapp.astdemo.connection;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import app.bridge.BrowserHost;
import app.bridge.model.ConnectionState;
import app.bridge.model.ProductType;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

public class VirtualDeviceConnectionHandler extends ConnectionHandlerBase {

    private static VirtualDeviceConnectionHandler instance;
    private BrowserHost deviceConnection;
    private AppState appState = AppState.INSTANCE;

    private VirtualDeviceConnectionHandler(BrowserHost deviceConnection) {
        this.deviceConnection = deviceConnection;
    }

    /**
     * Only the first call's connection is stored; later arguments do not replace it.
     */
    public static VirtualDeviceConnectionHandler getInstance(MainActivity mainActivity, BrowserHost deviceConnection) {
        if (instance == null) {
            instance = new VirtualDeviceConnectionHandler(deviceConnection);
        }
        return instance;
    }

    private void showConnectionLostDialog(int message) {
        try {
            // busy is set before the dialog is built, so it stays true even if creation fails and
            // the catch runs.
            appState.busy = true;
            // The surrounding newlines pad the spinner's message.
            String loadingMessage = "\n" + AppUtils.getTopActivity().getString(message) + "\n";
            // The dialog is attached to whichever activity is on top at this moment.
            appState.progressDialog = new ProgressDialog(AppUtils.getTopActivity(), R.style.MidAppProgress);
            appState.progressDialog.setMessage(loadingMessage);
            appState.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancelable, so the user cannot close it; only a later dismiss does.
            appState.progressDialog.setCancelable(false);
            appState.progressDialog.show();
        } catch (Exception e) {
            Logger.logWithException(3, "connection lost dialog failed SW.", e);
        }
    }

    /**
     * busy and the progressDialog field are cleared only when a dialog exists.
     */
    private void dismissConnectionLostDialog() {
        try {
            if (appState.progressDialog != null) {
                appState.progressDialog.dismiss();
                appState.progressDialog = null;
                appState.busy = false;
            }
        } catch (Exception e) {
            Logger.logWithException(3, "close connection lost dialog failed SW.", null);
        }
    }

    /**
     * Restarts the app when uiActive is set or a display, PIN or transaction screen is on top, but
     * leaves PIN and transaction screens in place; uiActive ends false in every such case.
     * Example: a top DisplayMessageActivity sets uiActive true, then false, and restartApp runs; a
     * top EnterPinActivity ends with uiActive false and no restart; any other screen with uiActive
     * false is left untouched.
     */
    private void resetSessionState() {
        String topScreen = AppUtils.getTopActivity().getClass().getSimpleName();
        boolean activities = topScreen.equals("DisplayMessageActivity") ||
                topScreen.equals("EnterPinActivity") || topScreen.equals("TransactionActivity");
        if (activities) {
            MainActivity.uiActive = true;
        }
        if (MainActivity.uiActive) {
            MainActivity.uiActive = false;
            String topName = AppUtils.getTopActivity().getClass().getSimpleName();
            if (!topName.equals("EnterPinActivity") && !topName.equals("TransactionActivity")) {
                AppFlowController.INSTANCE.restartApp();
            }
        }
    }

    @Override
    public void checkServerReachable() {
        Logger.logWithException(1, "doCheckServerReachable called on class ConnectionHandlerVD", null);
        deviceConnection.doCheckServerReachable();
    }

    // server connection state changed
    @Override
    public final void onServerConnection(ProductType connection, ConnectionState connectionState) {
        this.connection = connection;
        Logger.logWithException(1, "onServerConnection called on class ConnectionHandlerVD", null);
        Logger.logWithException(1, connectionState.name() + ", " + connection.name(), null);
        try {
            // states are matched by their ordinal
            switch (connectionState.ordinal()) {
                // Ordinal 1 only resets the session as described above.
                case 1:
                    resetSessionState();
                    break;
                // Ordinal 3 undoes what ordinal 2 did: the spinner is removed, the preview
                // restarted, and busy cleared even when no dialog was showing.
                case 3:
                    dismissConnectionLostDialog();
                    AppFlowController.INSTANCE.startCameraPreview();
                    appState.busy = false;
                    // In the web view, a blank page or one whose address does not start with http
                    // is stepped back one history entry.
                    if (AppUtils.getTopActivity().getClass().getSimpleName().equals("WebViewActivity")) {
                        if (appState.webView.getUrl().equals("about:blank") || !appState.webView.getUrl().startsWith("http")) {
                            appState.webView.goBack();
                        }
                    }
                    // dismissConnectionLostDialog has already cleared the field, so the next
                    // connection loss in case 2 can show a fresh dialog; this catches a dialog set
                    // in between.
                    if (appState.progressDialog != null) {
                        appState.progressDialog.dismiss();
                        appState.progressDialog = null;
                    }
                    break;
                case 2:
                    AppFlowController.INSTANCE.stopCameraPreview();
                    // Only one spinner at a time: a repeated ordinal-2 event while a dialog exists
                    // does nothing, and the timer is cancelled only when a new dialog is created.
                    if (appState.progressDialog == null) {
                        if (appState.timer != null) {
                            appState.timer.cancel();
                        }
                        showConnectionLostDialog(R.string.err_ssms_server_connection_lost);
                    }
                    break;
                case 5:
                    // Ordinal 5 first cancels the virtual device transaction timer, then acts only
                    // if the user is not already logged out.
                    HandlerRegistry.getInstance().getTransactionHandler().cancelTimer(ProductType.VIRTUALDEVICE);
                    if (appState.loginState != ThemePalettes.LoginState.LOGGED_OUT) {
                        dismissConnectionLostDialog();
                        // busy is read after dismissConnectionLostDialog, which clears it when a
                        // spinner existed, so a loss following a spinner leads to the alert, while
                        // busy set by another path leads to resetSessionState.
                        if (!appState.busy) {
                            appState.loginState = ThemePalettes.LoginState.LOGGED_OUT;
                            MainActivity.uiActive = false;
                            // Pressing the alert's button restarts the app.
                            AlertDialogs.showAlert(R.string.err_ssms_connection_lost, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppFlowController.INSTANCE.restartApp();
                                }
                            }, false);
                        } else {
                            resetSessionState();
                        }
                    }
                    break;
            }

        } catch (Exception e) {
            // A failure skips the rest of that state's handling and is only logged.
            Logger.logWithException(3, "on server connection failed SW.", e);
        }
    }

    // device connection state changed
    @Override
    public final void onDeviceConnection(ProductType connection, ConnectionState connectionState) {
        // Stores the connection and logs it; device state changes cause no UI change here.
        this.connection = connection;
        Logger.logWithException(1, "onDeviceConnection called on class ConnectionHandlerVD", null);
        Logger.logWithException(1, connectionState.name() + ", " + connection.name(), null);
    }
}
