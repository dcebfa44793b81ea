/*
 * Bridges the software PIN-change flow between the UI and a BrowserHost. doPinChangeRequest and
 * doPinChange pass user actions to the host. The host's replies arrive as onPinChangeBegin, which
 * opens or enables the change screen, and onPinChangeEnd, which records the outcome and shows a
 * result dialog. The handler is itself that dialog's click listener, so onClick reads the outcome
 * stored by onPinChangeEnd to choose the next screen. Shared state lives in the AppState singleton
 * and the static MainActivity.uiActive flag, and one instance serves the whole process.
 */
package com.selrira.midapp.astdemo.changepin;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import app.bridge.BrowserHost;
import app.bridge.model.AstStatus;
import app.bridge.model.DialogResult;
import app.bridge.model.ProductType;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.changepin.ChangePinActivity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes.FlowStep;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

public class ChangePinHandler extends PinChangeHandlerBase implements
		DialogInterface.OnClickListener {

	/**
	 * Single shared handler, created on the first getInstance call and reused after that.
	 */
	private static ChangePinHandler instance = null;
	/**
	 * Replaced on every getInstance call, so screens opened from onBegin and onClick use the most
	 * recently passed MainActivity.
	 */
	private MainActivity activity;
	private BrowserHost pinChangeCallback;
	/**
	 * Outcome of the last onPinChangeEnd; onClick branches on it after the user dismisses the
	 * result dialog.
	 */
	private AstStatus pinState;
	private AppState appState = AppState.INSTANCE;

	private ChangePinHandler(MainActivity activity,
			BrowserHost pinChangeCallback) {
		this.pinChangeCallback = pinChangeCallback;
		this.activity = activity;
	}

	/**
	 * The callback is used only on the first call. Later calls return the existing handler with
	 * its original callback and the activity passed in.
	 */
	public static ChangePinHandler getInstance(MainActivity activity,
			BrowserHost pinChangeCallback) {
		if (instance == null) {
			instance = new ChangePinHandler(activity, pinChangeCallback);
		} else {
			instance.activity = activity;
		}
		return instance;
	}

	@Override
	public final void doPinChange(DialogResult type, String oldPin, String newPin) {
		Logger.logWithException(1, "doPinChange " + type.name(), null);
		// A null old PIN is sent as an empty char array rather than null.
		char[] oldPinChars = oldPin == null ? new char[0] : oldPin
				.toCharArray();
		// When newPin is null, the old PIN array is passed in both PIN positions.
		if (newPin == null) {
			pinChangeCallback.doPinChange(connection, type, oldPinChars, oldPinChars);
		} else {
			pinChangeCallback.doPinChange(connection, type, oldPinChars,
					newPin.toCharArray());
		}
	}

	@Override
	public final void doPinChangeRequest(final ProductType connection) {
		Logger.logWithException(1, "doPinChangeRequest", null);
		// Stored in the inherited connection field so that a retry from onClick after a wrong PIN
		// can reissue the request on the same connection.
		this.connection = connection;
		pinChangeCallback.doPinChangeRequest(connection);
	}

	@Override
	public final void onPinChangeBegin(ProductType connection,
			AstStatus status) {
		this.connection = connection;
		Logger.logWithException(1,
				"onPinChangeBegin called on class ChangePinHandlerVD", null);
		Logger.logWithException(1, status.name(), null);
		ProgressDialogs.dismissConnectingDialog();
		// On OK, an already open ChangePinActivity only gets its change button enabled; otherwise
		// updateRequired is set and the activity is started. Any other status shows the
		// invalid-state alert with a no-op listener, unless ChangePinActivity is already on top.
		if (status == AstStatus.OK) {
			if (AppUtils.findActivityByName("ChangePinActivity") != null) {
				AppUtils.findActivityByName("ChangePinActivity")
						.findViewById(R.id.btn_changepin).setEnabled(true);
			} else {
				appState.updateRequired = true;
				activity.startActivityForResult(new Intent(activity,
						ChangePinActivity.class), 17);
			}
		} else if (!AppUtils.getTopActivity().getClass().getSimpleName()
				.equals("ChangePinActivity")) {
			ProgressDialogs.dismissConnectingDialog();
			AlertDialogs.showAlert(R.string.err_invalid_state,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
								int which) {

						}
					}, false);
		}
	}

	@Override
	public final void onPinChangeEnd(ProductType connection, AstStatus status,
			int retries) {
		this.connection = connection;
		Logger.logWithException(1,
				"onPinChangeEnd called on class ChangePinHandlerVD", null);
		Logger.logWithException(1, status.name() + ", " + retries, null);
		MainActivity.uiActive = false;
		ProgressDialogs.dismissConnectingDialog();
		// Saved before any dialog appears, because the dialog's click reaches onClick, which
		// branches on this value.
		pinState = status;

		if (status.name().equals(AstStatus.OK.name())) {
			appState.currentStep = FlowStep.SOFTWARE_PIN_CHANGED;
			AlertDialogs.showMessageResource(R.string.pin_changed_ok, this,
					false);

		} else {
			appState.currentStep = FlowStep.SOFTWARE_PIN_CHANGE_FAILED;
			boolean showDialog = true;
			boolean showInternalError = false;
			String message = "";
			switch (status) {
			case INVALID_PIN:
				message = AppUtils.getTopActivity().getString(
						R.string.pin_change_failure)
						+ "\n"
						+ AppUtils.getTopActivity().getString(
								R.string.err_wrong_pin);
				// Example: with retries 2 the message has three lines, namely the failure text,
				// the wrong-PIN text, and the retries text followed by " 2". With retries 0 the
				// last line is the maximum-retries text instead.
				if (retries > 0) {
					message += "\n"
							+ AppUtils.getTopActivity().getString(
									R.string.err_retries) + " " + retries;
				} else {
					message += "\n"
							+ AppUtils.getTopActivity().getString(
									R.string.err_max_retries_change_pin);
				}
				break;
			// A cancel shows no dialog, so no click will follow, and the UI is handed back
			// directly by setting uiActive true again.
			case USER_CANCEL:
				showDialog = false;
				break;
			case NOT_REACHABLE:
				message = AppUtils
						.getTopActivity()
						.getString(
								R.string.err_ssms_server_not_established_pin_not_changed);
				break;
			default:
				message = AppUtils.getTopActivity().getString(
						R.string.err_internal_error);
				// All other statuses skip the built message and show the internal-error dialog
				// with the status code.
				showInternalError = true;

				break;
			}

			if (showDialog) {
				if (showInternalError) {
					AlertDialogs.showInternalError(status.getCode(), this);
				} else {
					AlertDialogs.showMessage(message, this, false);
				}
			} else {
				MainActivity.uiActive = true;
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Runs after every result dialog: it clears busy and empties the three PIN fields on the
		// top activity before choosing where to go.
		appState.busy = false;
		AppUtils.setViewText(AppUtils.getTopActivity(),
				R.id.chpin_currentpin, "");
		AppUtils.setViewText(AppUtils.getTopActivity(), R.id.chpin_newpin, "");
		AppUtils.setViewText(AppUtils.getTopActivity(),
				R.id.chpin_newpin_reenter, "");

		switch (pinState) {
		case OK:
			AppUtils.getTopActivity().finish();
			AppFlowController.INSTANCE.runQueue();
			break;
		case INVALID_PIN:
			// serve a queued request first, otherwise ask for the PIN again
			if (!appState.savedStates.isEmpty()) {

				Bundle state = appState.savedStates.get(0);
				// The first saved request is removed before it is replayed. Priority 2 with type 1
				// opens PIN entry. Priority 2 with any other type restores display data and
				// confirmation type and opens the transaction. Priority 4 shows the message. Any
				// other priority is dropped without opening anything.
				appState.savedStates.remove(0);

				int priority = state.getInt("QUEUE_PRIORITY");
				int type = state.getInt("QUEUE_TYPE");
				if (priority == 2) {
					if (type == 1) {
						activity.openEnterPin();
					} else {
						appState.displayData = state
								.getString("DISPLAY_DATA");
						appState.confirmationType = state
								.getInt("CONFIRMATION_TYPE");
						activity.openTransaction();
					}
				} else if (priority == 4) {
					activity.openDisplayMessage(state);
				}

			} else {
				// With nothing queued, a fresh change request is sent on the stored connection.
				doPinChangeRequest(connection);
			}

			break;
		case NOT_REACHABLE:
			// Server unreachable during the change ends in an app restart.
			AppFlowController.INSTANCE.restartApp();
			break;
		default:
			AppFlowController.INSTANCE.runQueue();
		}

	}

}
