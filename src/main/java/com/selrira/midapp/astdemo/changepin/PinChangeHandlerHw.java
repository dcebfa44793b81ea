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
import com.selrira.midapp.astdemo.gui.changepin.HardwareChangePinActivity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

/**
 * This class extends {@link PinChangeHandlerBase} to handle the callbacks/listener while AST is
 * doing the PIN change for the user. It also stores the status of the last PIN change for later
 * usage.
 */
public class PinChangeHandlerHw extends PinChangeHandlerBase implements DialogInterface.OnClickListener
{

	/**
	 * Reference to AppState object, holding current app settings
	 */
	private AppState settings = AppState.INSTANCE;

	/**
	 * Stores instance of this object
	 */
	private static PinChangeHandlerHw instance = null;

	/**
	 * Stores instance of Browser to execute the AST actions on
	 */
	private BrowserHost pinService;

	/*
	 * Reference to MainActivity, creating and hosting this ChangePinHandler.
	 * The handler uses this activity to open the next screen in the app flow.
	 */
	private MainActivity activity;

	/**
	 * Stores the last result of a pin change operation performed by AST
	 */
	private AstStatus lastResult;

	private PinChangeHandlerHw(MainActivity activity, BrowserHost service)
	{
		pinService = service;
		this.activity = activity;
	}

	/**
	 * Same singleton rule: the first call's service is kept; the activity is updated on every call.
	 */
	public static PinChangeHandlerHw getInstance(MainActivity activity, BrowserHost service)
	{
		if (instance == null)
			instance = new PinChangeHandlerHw(activity, service);
		else
			instance.activity = activity;
		return instance;
	}

	@Override
	public final void doPinChange(DialogResult result, String password, String newPassword)
	{
		Logger.logWithException(1, "doPinChange " + result.name(), null);

		// A null current PIN is sent as an empty array. A null new PIN repeats the current one, so
		// changePin always gets two arrays.
		char[] pin = password == null ? new char[0] : password.toCharArray();

		if (newPassword == null)
			pinService.doPinChange(connection, result, pin, pin);
		else
			pinService.doPinChange(connection, result, pin, newPassword.toCharArray());
	}

	@Override
	public final void doPinChangeRequest(ProductType productType)
	{
		Logger.logWithException(1, "doPinChangeRequest", null);
		this.connection = productType;
		pinService.doPinChangeRequest(connection);
	}


    @Override
    public final void onPinChangeBegin(ProductType productType, AstStatus responseStatus)
    {
        connection = productType;
        Logger.logWithException(1, "onPinChangeBegin called on class ChangePinHandlerHW", null);
        Logger.logWithException(1, responseStatus.name(), null);
        // The connecting dialog is dismissed only on OK or when the hardware screen is not on top.
        // A failure while that screen is on top shows nothing.
        if (responseStatus == AstStatus.OK)
        {
            // Dismiss connecting dialog if showing
            ProgressDialogs.dismissConnectingDialog();
            // If the hardware screen is open, its button is re-enabled. Otherwise updateRequired
            // is set first and the screen is started with request code 17.
            if (AppUtils.findActivityByName("HardwareChangePinActivity") != null)
            {
                AppUtils.findActivityByName("HardwareChangePinActivity").findViewById(R.id.btn_changepin).setEnabled(true);
            }
            else
            {
                settings.updateRequired = true;
				activity.startActivityForResult(new Intent(activity, HardwareChangePinActivity.class), 17);
            }
        }
        else if (!AppUtils.getTopActivity().getClass().getSimpleName().equals("HardwareChangePinActivity"))
        {
            ProgressDialogs.dismissConnectingDialog();
            AlertDialogs.showAlert(R.string.err_invalid_state, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    //do nothing
                }
            }, false);
        }
    }

	@Override
	public final void onPinChangeEnd(ProductType productType, AstStatus responseStatus, int noPinTries)
	{
		connection = productType;
		Logger.logWithException(1, "onPinChangeEnd called on class ChangePinHandlerHW" + responseStatus.name() + ", " + noPinTries, null);

		MainActivity.uiActive = false;
		// Dismiss connecting dialog if showing
		ProgressDialogs.dismissConnectingDialog();

		//If ok step is finished
		lastResult = responseStatus;
		if (responseStatus.name().equals(AstStatus.OK.name()))
		{
			// The step is always a hardware step, whatever productType reports.
			settings.currentStep = ThemePalettes.FlowStep.HARDWARE_PIN_CHANGED;
            // Inform user of successful operation via modal dialog
			AlertDialogs.showMessageResource(R.string.pin_changed_ok, this,false);
		}
		// Stay on this screen if error occurred
		else
		{
			settings.currentStep = ThemePalettes.FlowStep.HARDWARE_PIN_CHANGE_FAILED;
            String message = "";
            boolean showDialog = true;
			boolean fatalError = false;
			switch (responseStatus)
			{
				case INVALID_PIN:
					message = AppUtils.getTopActivity().getString(R.string.pin_change_failure)
							+ "\n" + AppUtils.getTopActivity().getString(R.string.err_wrong_pin);
					// For example, noPinTries 1 appends the retries text and "1". At 0 or below,
					// the max-retries text is used instead.
					if (noPinTries > 0)
					{
						message += "\n" + AppUtils.getTopActivity().getString(R.string.err_retries) + " " + noPinTries;
					}
					else
					{
						message += "\n" + AppUtils.getTopActivity().getString(R.string.err_max_retries_change_pin);
					}
                    break;
				case NOT_REACHABLE:
					message = AppUtils.getTopActivity().getString(R.string.err_ssms_server_not_established_pin_not_changed);
                    showDialog = true;
                    fatalError = false;
					break;
				case USER_CANCEL:
                    // CANCEL shows no dialog, so uiActive is restored below and onClick is not
                    // triggered.
                    showDialog = false;
					break;
				default:
					message = AppUtils.getTopActivity().getString(R.string.err_internal_error);
					fatalError = true;
					break;
			}
            if (!showDialog)
            {
                MainActivity.uiActive = true;
                return;
            }
            if (fatalError)
			{
                AlertDialogs.showInternalError(responseStatus.getCode(), this);
			}
			else
			{
                AlertDialogs.showMessage(message, this, false);
			}
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// This runs for every dialog shown with this handler. Busy is cleared and the PIN fields
		// on the top activity are emptied, whatever the result.
		settings.busy = false;
        AppUtils.setViewText(AppUtils.getTopActivity(), R.id.chpin_currentpin, "");
        AppUtils.setViewText(AppUtils.getTopActivity(), R.id.chpin_newpin, "");
        AppUtils.setViewText(AppUtils.getTopActivity(), R.id.chpin_newpin_reenter, "");
        switch (lastResult)
		{
			case OK:
				AppUtils.getTopActivity().finish();
				AppFlowController.INSTANCE.runQueue();
				break;
			case INVALID_PIN:
				if (settings.savedStates.isEmpty())
					doPinChangeRequest(connection);
				else
				{
					// With saved states, the oldest entry is taken and removed, so each saved
					// state is used only once to reopen a screen.
					Bundle state = settings.savedStates.get(0);
					settings.savedStates.remove(0);
					int connectionId = state.getInt("QUEUE_PRIORITY");
					int inputType = state.getInt("QUEUE_TYPE");
					// QUEUE_PRIORITY 1 with QUEUE_TYPE 1 opens PIN entry, and with any other type
					// the transaction screen. QUEUE_PRIORITY 3 opens the message screen. Any other
					// value, including 0 for a missing key, drops the state without opening
					// anything.
					if (connectionId == 1)
					{
						if (inputType == 1)
						{
							activity.openHardwareEnterPin();
						}
						else
						{
							activity.openHardwareTransaction();
						}
					}
					else if (connectionId == 3)
					{
						activity.openHardwareDisplayMessage();
					}
				}
				break;
			case NOT_REACHABLE:
				// NOT_REACHABLE restarts the app rather than continuing the queue.
				AppFlowController.INSTANCE.restartApp();
				break;
			default:
				AppFlowController.INSTANCE.runQueue();
		}
	}
}
