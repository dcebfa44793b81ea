/*
 * Reacts to server connection state changes for a setup that serves both the VIRTUALDEVICE and
 * MIDENTITY product types. onServerConnection drives a shared spinner dialog in AppState.
 * CONNECTION_LOST creates it through showConnectionLostDialog, and RECONNECTED or NOT_REACHABLE
 * removes it through dismissConnectionLostDialog; AppState.busy marks that a flow or the dialog is
 * active. Disconnects, and an unreachable server during a busy flow, go to handleMidentityState,
 * which uses the top activity and the product type to decide between an app restart and a
 * device-lost alert.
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
import com.selrira.midapp.astdemo.state.ThemePalettes.LoginState;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

public class ConnectionHandlerBoth extends ConnectionHandlerBase {

	/**
	 * Holds the BrowserHost, not a MainActivity; the constructor ignores its MainActivity
	 * argument.
	 */
	private BrowserHost activity;
	private static ConnectionHandlerBoth instance = null;
	private AppState appState = AppState.INSTANCE;

	private ConnectionHandlerBoth(MainActivity activity,
			BrowserHost vdAPIActivity) {
		this.activity = vdAPIActivity;
	}

	public static ConnectionHandlerBoth getInstance(MainActivity activity,
			BrowserHost vdAPIActivity) {
		// Both arguments only matter on the first call; later calls return the existing handler
		// unchanged.
		if (instance == null) {
			instance = new ConnectionHandlerBoth(activity, vdAPIActivity);
		}
		return instance;
	}

	@Override
	public void checkServerReachable() {
		Logger.logWithException(1,
				"doCheckServerReachable called on class ConnectionHandlerBoth", null);
		activity.doCheckServerReachable();
	}

	@Override
	public final void onServerConnection(ProductType connection,
			ConnectionState state) {
		this.connection = connection;
		Logger.logWithException(1,
				"onServerConnection called on class ConnectionHandlerBoth", null);
		Logger.logWithException(1, state.name() + ", " + connection.name(),
				null);

		// Any exception thrown while handling a state, for example from the top activity or the
		// web view, is logged and swallowed.
		try{
			switch (state) {
			// CONNECTED and REACHABLE need no action in this handler.
			case CONNECTED:
			break;
		case REACHABLE:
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

			// dismissConnectionLostDialog has already cleared the reference, so a later
			// CONNECTION_LOST can show a new dialog; this catches a dialog set in between.
			if (appState.progressDialog != null) {
				appState.progressDialog.dismiss();
				appState.progressDialog = null;
			}
			break;
		case CONNECTION_LOST:
			AppFlowController.INSTANCE.stopCameraPreview();
			// The null check keeps repeated CONNECTION_LOST events from stacking dialogs; the
			// timer is cancelled only when a new dialog is shown.
			if (appState.progressDialog == null) {
				if (appState.timer != null) {
					appState.timer.cancel();
				}
				showConnectionLostDialog(R.string.err_ssms_server_connection_lost);
			}
			break;

			
		case DISCONNECTED:
			handleMidentityState(connection);
			break;
		case NOT_REACHABLE:
			// Transaction timers for both product types are cancelled.
			HandlerRegistry.getInstance().getTransactionHandler()
					.cancelTimer(ProductType.VIRTUALDEVICE);
			HandlerRegistry.getInstance().getTransactionHandler()
					.cancelTimer(ProductType.MIDENTITY);
			if (appState.loginState != LoginState.LOGGED_OUT) {

				// Dismissing first matters. If a connection-lost dialog was up, busy is cleared
				// with it, so the logout alert below is shown. For example, CONNECTION_LOST
				// followed by NOT_REACHABLE leads to logout and an app restart on click.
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
					// A busy flow with no lost-connection dialog is handled like a disconnect
					// instead.
					handleMidentityState(connection);
				}
			}
			break;
		}
		}catch(Exception e){
			Logger.logWithException(3, "on server connection failed BOTH.", e);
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
			Logger.logWithException(3, "connection lost dialog failed BOTH.", e);
		}
	}

	@Override
	public final void onDeviceConnection(ProductType connection,
			ConnectionState stateCode) {
		this.connection = connection;
		Logger.logWithException(1,
				"onDeviceConnection called on class ConnectionHandlerBoth", null);
		Logger.logWithException(1, stateCode.name() + ", " + connection.name(),
				null);

	}

	private void handleMidentityState(ProductType connection) {
		boolean activityActive = false;
		String className = AppUtils.getTopActivity().getClass()
				.getSimpleName();
		// Any of these six screens on top marks the UI active, even if uiActive was false before.
		if (className.equals("DisplayMessageActivity")
				|| className.equals("EnterPinActivity")
				|| className.equals("HardwareDisplayMessageActivity")
				|| className.equals("HardwareEnterPinActivity")
				|| className.equals("HardwareTransactionActivity")
				|| className.equals("TransactionActivity")) {
			activityActive = true;
		}
		if (activityActive) {
			MainActivity.uiActive = true;
		}

		// For a non-MIDENTITY connection, an active UI is reset and the app restarts, unless PIN
		// entry or a transaction is on top.
		if (MainActivity.uiActive && connection != ProductType.MIDENTITY) {
			MainActivity.uiActive = false;

			className = AppUtils.getTopActivity().getClass()
					.getSimpleName();
			if (!className.equals("EnterPinActivity")
					&& !className.equals("TransactionActivity")) {
				AppFlowController.INSTANCE.restartApp();
			}
		}
		if (connection == ProductType.MIDENTITY) {
			// When busy, pending hardware messages are removed. An alert is shown only if
			// HardwareChangePinActivity exists; its click disconnects the device and finishes that
			// activity.
			if (appState.busy) {

				AppFlowController.INSTANCE.removeHardwareMessages();

				if (AppUtils.findActivityByName("HardwareChangePinActivity") != null) {
					AlertDialogs.showAlert(
							R.string.err_connection_to_device_lost,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int which) {
									HandlerRegistry.getInstance()
											.getHardwareConnectionHandler()
											.disconnectHwDevice();
									Logger.logWithException(1,
											"remove hardware change pin activity -> disconnect", null);
									AppUtils.findActivityByName(
											"HardwareChangePinActivity")
											.finish();
								}
							}, false);
				}

			} else {
				// A set alertShown flag suppresses this one alert and is reset. Otherwise the
				// alert's click disconnects the device and, if HardwareConnectActivity exists,
				// also runs the controller's hardware disconnect.
				if (appState.alertShown) {
					appState.alertShown = false;
				} else {
					AlertDialogs.showAlert(
							R.string.err_connection_to_device_lost,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									HandlerRegistry
											.getInstance()
											.getHardwareConnectionHandler()
											.disconnectHwDevice();
									if (AppUtils
											.findActivityByName("HardwareConnectActivity") != null) {

										AppFlowController.INSTANCE
												.disconnectHardware();
									}
								}
							}, false);
				}
			}
		}
	}

	private void dismissConnectionLostDialog() {
		try{
		// Dismisses and clears the reference, and busy is cleared only if a dialog existed.
		if (appState.progressDialog != null) {
			
			appState.progressDialog.dismiss();
			appState.progressDialog = null;
			appState.busy = false;
		}
		}catch(Exception e){
			Logger.logWithException(3, "close connection lost dialog failed BOTH.", null);
		}
	}

}
