/*
 * Reacts to server connection state changes for the MIDENTITY hardware product. Like the combined
 * handler, it shows a shared non-cancelable spinner in AppState on CONNECTION_LOST and removes it
 * on RECONNECTED or NOT_REACHABLE, using AppState.busy to tell whether a flow was interrupted. It
 * also opens hardware login when the server becomes reachable while the flow waits for it. When
 * the server is unreachable while logged out and idle, it offers the offline dialog. Disconnects
 * go to handleHardwareDisconnect, which restarts the app, first showing an alert during PIN entry
 * or a hardware transaction.
 */
package com.selrira.midapp.astdemo.connection;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import app.bridge.BrowserHost;
import app.bridge.model.ConnectionState;
import app.bridge.model.ProductType;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes.FlowStep;
import com.selrira.midapp.astdemo.state.ThemePalettes.LoginState;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

public class ConnectionHandlerHW extends ConnectionHandlerBase{

	private BrowserHost callback;
	/**
	 * Replaced whenever getInstance receives a non-null activity; used to open the hardware login
	 * screen.
	 */
	private MainActivity activity;
	private static ConnectionHandlerHW instance = null;
	private AppState appState = AppState.INSTANCE;

	private ConnectionHandlerHW(MainActivity activity, BrowserHost api) {
		this.activity = activity;
		this.callback = api;
	}

	/**
	 * The BrowserHost is used only on the first call. Later calls keep the first BrowserHost and
	 * take the given activity when it is not null.
	 */
	public static ConnectionHandlerHW getInstance(MainActivity activity,
			BrowserHost api) {
		if (instance == null) {
			instance = new ConnectionHandlerHW(activity, api);
		} else if (activity != null) {
			instance.activity = activity;
		}
		return instance;
	}

	@Override
	public void checkServerReachable() {
		Logger.logWithException(1,
				"doCheckServerReachable called on class ConnectionHandlerHW", null);
		// Uses the BrowserHost given on the first getInstance call.
		callback.doCheckServerReachable();
	}

	@Override
	public final void onServerConnection(ProductType connection,
			ConnectionState state) {
		this.connection = connection;
		Logger.logWithException(1,
				"onServerConnection called on class ConnectionHandlerHW", null);
		Logger.logWithException(1, state.name() + ", " + connection.name(),
				null);
		// Any exception during state handling is logged and swallowed, so the rest of the switch
		// is skipped.
		try{
		switch (state) {
		case CONNECTED:
			break;
		case CONNECTION_LOST:
			AppFlowController.INSTANCE.stopCameraPreview();
			// The null check keeps repeated loss events from stacking dialogs; the timer is
			// cancelled only when a new dialog appears.
			if (appState.progressDialog == null) {
				if (appState.timer != null) {
					appState.timer.cancel();
				}
				showConnectionLostDialog( R.string.err_ssms_server_connection_lost);
			}
			break;
		case NOT_REACHABLE:
			// Only the MIDENTITY transaction timer is cancelled, and any connecting dialog is
			// dismissed before the login state is checked.
			HandlerRegistry.getInstance().getTransactionHandler()
					.cancelTimer(ProductType.MIDENTITY);
			ProgressDialogs.dismissConnectingDialog();
			if (appState.loginState != LoginState.LOGGED_OUT) {

				// Dismissing clears busy when a lost-connection dialog existed, so a loss that was
				// already shown ends in logout and an app restart on click.
				dismissConnectionLostDialog();

				if (!appState.busy) {
					appState.loginState = LoginState.LOGGED_OUT;
					MainActivity.uiActive = false;
					AlertDialogs.showAlert(
							R.string.err_ssms_connection_lost,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog, int which) {
									AppFlowController.INSTANCE.restartApp();
								}
							}, false);

				} else {
					handleHardwareDisconnect();
				}
			} else if (!appState.busy) {
				if (ConfigHolder.INSTANCE.useOfflineMode) {
					AlertDialogs.showConnectionNotReachableDialog();
				}
			}
			break;
		case DISCONNECTED:
			handleHardwareDisconnect();
			break;
		case REACHABLE:
			// A reachable server opens hardware login only while the flow step is
			// WAIT_FOR_HARDWARE_LOGIN.
			if (appState.currentStep == FlowStep.WAIT_FOR_HARDWARE_LOGIN) {
				activity.openHardwareLogin();
			}
			break;
		case RECONNECTED:
			dismissConnectionLostDialog();

			AppFlowController.INSTANCE.startCameraPreview();

			appState.busy = false;

			// After reconnecting, a web view showing about:blank or a non-http URL goes back one
			// page.
			if (AppUtils.getTopActivity().getClass().getSimpleName()
							.equals("WebViewActivity")
					&& (appState.webView.getUrl().equals("about:blank") || !appState.webView
							.getUrl().startsWith("http"))) {
				appState.webView.goBack();
			}

			// Any dialog still referenced at this point is dismissed and cleared, so a later
			// CONNECTION_LOST can show a new one.
			if (appState.progressDialog != null) {
				appState.progressDialog.dismiss();
				appState.progressDialog = null;
			}
			break;

		}
		}catch(Exception e){
		Logger.logWithException(3, "on server connection failed HW.", e);	
		}
	}

	@Override
	public final void onDeviceConnection(ProductType connection,
			ConnectionState stateCode) {
		this.connection = connection;
		Logger.logWithException(1,
				"onDeviceConnection called on class ConnectionHandlerHW", null);
		Logger.logWithException(1, stateCode.name() + ", " + connection.name(),
				null);

	}

	private void handleHardwareDisconnect() {
		boolean activityActive = false;
		String className = AppUtils.getTopActivity().getClass()
				.getSimpleName();
		// Only these three hardware screens mark the UI active; unlike the combined handler,
		// uiActive is not reset before restarting.
		if (className.equals("HardwareDisplayMessageActivity")
				|| className.equals("HardwareEnterPinActivity")
				|| className.equals("HardwareTransactionActivity")) {
			activityActive = true;
		}
		if (activityActive) {
			MainActivity.uiActive = true;
		}
		if (MainActivity.uiActive) {
			className = AppUtils.getTopActivity().getClass()
					.getSimpleName();
			// The app restarts at once unless EnterPinActivity or HardwareTransactionActivity is
			// on top. In those cases timers are cancelled and an alert is shown, and its click
			// restarts the app as well.
			if (!className.equals("EnterPinActivity")
					&& !className.equals("HardwareTransactionActivity")) {
				AppFlowController.INSTANCE.restartApp();
			} else {
				HandlerRegistry.getInstance().getTransactionHandler()
						.cancelTimer(null);
				AlertDialogs.showAlert(
						R.string.err_hardware_disconnect_during_transaction,
						802,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int arg1) {
								AppFlowController.INSTANCE.restartApp();
							}
						}, false);
			}
		}
	}

	private void showConnectionLostDialog(int stringId) {
		try{
		// busy is set before the dialog is built, so it stays true even if construction or show
		// throws.
		appState.busy = true;
		String message = "\n" + AppUtils.getTopActivity().getString(stringId)
				+ "\n";
		
			appState.progressDialog = new ProgressDialog(
					AppUtils.getTopActivity(), R.style.MidAppProgress);

		appState.progressDialog.setMessage(message);
		appState.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		appState.progressDialog.setCancelable(false);
		appState.progressDialog.show();
		}catch(Exception e){
			Logger.logWithException(3, "connection lost dialog failed HW.", e);	
		}
	}

	private void dismissConnectionLostDialog() {
		try {
            if (appState.progressDialog != null) {
               // busy and the reference are cleared before dismissing, so they stay cleared even if
               // dismiss throws.
               appState.busy = false;
               ProgressDialog dialog = appState.progressDialog;
               appState.progressDialog = null;
               dialog.dismiss();
            }
         } catch(Exception e){
            Logger.logWithException(3, "close connection lost dialog failed HW.", null);
         }
	}

}
