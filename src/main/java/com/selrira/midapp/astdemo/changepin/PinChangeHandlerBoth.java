package com.selrira.midapp.astdemo.changepin;

import android.content.DialogInterface;
import android.content.Intent;

import app.bridge.BrowserHost;
import app.bridge.model.AstStatus;
import app.bridge.model.DialogResult;
import app.bridge.model.ProductType;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.changepin.ChangePinActivity;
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
public class PinChangeHandlerBoth extends PinChangeHandlerBase implements DialogInterface.OnClickListener
{

	/** Reference to AppState object, holding current app settings */
	private AppState settings = AppState.INSTANCE;

	/** Stores instance of this object */
	private static PinChangeHandlerBoth instance = null;

	/** Stores instance of Browser to execute the AST actions on */
	private BrowserHost pinService;

	/*
     *
     * Reference to MainActivity, creating and hosting this ChangePinHandler.
     * The handler uses this activity to open the PIN change screen.
     */
	private MainActivity activity;


	private AstStatus lastResult;

	private PinChangeHandlerBoth(MainActivity activity, BrowserHost service)
	{
		pinService = service;
		this.activity = activity;
	}

	/**
	 * Only the first call's service is kept. The activity is replaced by each call's activity.
	 */
	public static PinChangeHandlerBoth getInstance(MainActivity activity, BrowserHost service)
	{
		if (instance == null)
			instance = new PinChangeHandlerBoth(activity, service);
		else
			instance.activity = activity;
		return instance;
	}

	@Override
	public final void doPinChange(DialogResult result, String password, String newPassword)
	{
		Logger.logWithException(1, "doPinChange " + result.name(), null);

		// A null current PIN is sent as an empty array, so changePin never receives null for it.
		char[] pin = password == null ? new char[0] : password.toCharArray();

		// Without a new PIN, the current PIN is passed in both positions, so every changePin call
		// carries two arrays.
		if (newPassword == null)
			pinService.doPinChange(connection, result, pin, pin);
		else
			pinService.doPinChange(connection, result, pin, newPassword.toCharArray());
	}

	@Override
	public final void doPinChangeRequest(ProductType productType)
	{
		Logger.logWithException(1, "doPinChangeRequest " + productType.name(), null);
		// The product is stored before the request so that doPinChange and the INVALID_PIN retry in
		// onClick address the same product.
		this.connection = productType;
		pinService.doPinChangeRequest(connection);
	}

    @Override
    public final void onPinChangeBegin(ProductType productType, AstStatus responseStatus)
    {
        connection = productType;
        Logger.logWithException(1, "onPinChangeBegin called on class ChangePinHandlerBoth" + productType.name() + ", " + responseStatus.name(), null);

        // Dismiss connecting dialog if showing
        ProgressDialogs.dismissConnectingDialog();

        if (responseStatus == AstStatus.OK)
        {
            // VIRTUALDEVICE uses the software PIN screen. Any other product uses the hardware one.
            if (productType == ProductType.VIRTUALDEVICE)
            {
                // If the screen is already open, only its button is re-enabled. Otherwise
                // updateRequired is set first and the screen is started with request code 17.
                if (AppUtils.findActivityByName("ChangePinActivity") != null)
                {
                    AppUtils.findActivityByName("ChangePinActivity").findViewById(R.id.btn_changepin).setEnabled(true);
                }
                else
                {
                    settings.updateRequired = true;
					activity.startActivityForResult(new Intent(activity, ChangePinActivity.class), 17);
                }
            }
            else
            {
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
        }
        else
        {
             // On failure with a PIN screen on top, confirming the alert continues the flow queue.
             // From any other screen, the alert is only dismissed.
             if (AppUtils.getTopActivity().getClass().getSimpleName().equals("ChangePinActivity") ||
                     AppUtils.getTopActivity().getClass().getSimpleName().equals("HardwareChangePinActivity")) {
                 AlertDialogs.showAlert(R.string.err_invalid_state, new DialogInterface.OnClickListener()
                 {
                     @Override
                     public void onClick(DialogInterface dialog, int which)
                     {
                         AppFlowController.INSTANCE.runQueue();
                     }
                 }, false);
             } else {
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
    }

	@Override
	public final void onPinChangeEnd(ProductType productType, AstStatus responseStatus, int noPinTries)
	{
		connection = productType;
		Logger.logWithException(1, "onPinChangeEnd called on class ChangePinHandlerBoth"+ productType.name() +  ", " + responseStatus.name() + ", " + noPinTries, null);

		// This stays false for the whole result handling. Only the CANCEL path sets it back to
		// true here.
		MainActivity.uiActive = false;
		// Dismiss connecting dialog if showing
		ProgressDialogs.dismissConnectingDialog();

		//If ok step is finished
		lastResult = responseStatus;
		// lastResult is saved before any dialog is shown, so onClick acts on the status that
		// produced that dialog. Comparing names gives the same result as comparing the enum
		// constants.
		if (responseStatus.name().equals(AstStatus.OK.name()))
		{
			if (productType == ProductType.VIRTUALDEVICE)
				settings.currentStep = ThemePalettes.FlowStep.SOFTWARE_PIN_CHANGED;
			else
				settings.currentStep = ThemePalettes.FlowStep.HARDWARE_PIN_CHANGED;

			// Inform user of successful operation via modal dialog
			AlertDialogs.showMessageResource(R.string.pin_changed_ok, this, false);

		}
		// Stay on this screen if error occurred
		else
		{
			if (productType == ProductType.VIRTUALDEVICE)
				settings.currentStep = ThemePalettes.FlowStep.SOFTWARE_PIN_CHANGE_FAILED;
			else
				settings.currentStep = ThemePalettes.FlowStep.HARDWARE_PIN_CHANGE_FAILED;

			String message = "";
		    boolean showDialog = true;
			boolean fatalError = false;
			switch (responseStatus)
			{
				case INVALID_PIN:
					message = AppUtils.getTopActivity().getString(R.string.pin_change_failure)
							+ "\n" + AppUtils.getTopActivity().getString(R.string.err_wrong_pin);
					// For example, noPinTries 2 appends the retries text and "2". At 0 or below,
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
				// CANCEL shows no dialog, so this handler's onClick is not triggered and busy and
				// the PIN fields are left as they are.
				case USER_CANCEL:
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
                // Any status other than INVALID_PIN, NOT_REACHABLE and CANCEL ends here and
                // shows its numeric code.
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
		// This runs for every dialog this handler shows. Whatever the result, busy is cleared and
		// the three PIN fields on the top activity are emptied.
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
				// After a wrong PIN with no saved states, the change restarts on the same product.
				// With saved states, the flow queue takes over.
				if (settings.savedStates.isEmpty())
                    doPinChangeRequest(connection);
				else
					AppFlowController.INSTANCE.runQueue();
				break;
			case NOT_REACHABLE:
				// NOT_REACHABLE restarts the app instead of continuing the queue.
				AppFlowController.INSTANCE.restartApp();
				break;
			default:
				AppFlowController.INSTANCE.runQueue();
		}
	}
}
