/*
 * Runs reactivation for the virtual device. reActivate passes the activation code and PINs to the
 * SDK, and onReActivationEnd maps the returned status to a message or an alert. The status is
 * saved in lastResult, and both dialogs use this object as their listener. onClick later acts on
 * that status by finishing the screen, opening the queued update, resetting the PIN form or
 * restarting the app. One lazily created instance holds this state between the two callbacks.
 */
package com.selrira.midapp.astdemo.handler.reactivation;

import android.content.DialogInterface;

import app.bridge.BrowserHost;
import app.bridge.model.AstStatus;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

public class ReActivationHandlerVirtualDevice extends AbstractReActivationHandler implements DialogInterface.OnClickListener
{    
    /**
     * Singleton state whose busy flag and savedStates list onClick uses.
     */
    private AppState appState = AppState.INSTANCE;

    /**
     * Overwritten by later getInstance calls, and openUpdate is called on it.
     */
    private MainActivity activity;
    /**
     * Holds the status of the most recent onReActivationEnd for the next onClick.
     */
    private AstStatus lastResult;
    private BrowserHost sdk;

    private static ReActivationHandlerVirtualDevice instance;

    private ReActivationHandlerVirtualDevice(MainActivity activity, BrowserHost sdk)
    {
        this.sdk = sdk;
        this.activity = activity;
    }

    /**
     * Lazy singleton. Calls after the first take only the activity passed in, and creation is not
     * synchronized.
     */
    public static ReActivationHandlerVirtualDevice getInstance(MainActivity activity, BrowserHost sdk)
    {
        if (instance == null)
        {
            instance = new ReActivationHandlerVirtualDevice(activity, sdk);
        }
        else
        {
            instance.activity = activity;
        }
        return instance;
    }

    @Override
    public final void onReActivationEnd(AstStatus result)
    {
        Logger.logWithException(2, "onReActivationEnd called on class ReActivationHandlerVD", null);
        Logger.logWithException(2, result.name(), null);
        // Closes the connecting progress dialog on every result before deciding what to show.
        ProgressDialogs.dismissConnectingDialog();
        lastResult = result;

        // Compares enum names rather than constants, and only OK and UPDATE_AVAILABLE count as
        // success.
        boolean success = result.name().equals("OK") || result.name().equals("UPDATE_AVAILABLE");

        if (success)
        {
            int mes = 0;
            // cases are AstStatus ordinals
            switch (result.ordinal())
            {
                case 1:
                    mes = R.string.app_reactivated;
                    break;
                case 0:
                    mes = R.string.app_reactivated;
                    break;
                default:
                    break;
            }
            // The message id is 0 whenever the ordinal is neither 0 nor 1.
            AlertDialogs.showMessageResource(mes, this, false);
        }
        else
        {
            int mes = 0;
            // cases are AstStatus ordinals
            switch (result.ordinal())
            {
                case 13:
                    mes = R.string.err_unmapped_certificate;
                    break;
                case 15:
                    mes = R.string.err_reactivation_failed_activation_number_expired;
                    break;
                case 27:
                    mes = R.string.err_user_id_alreadyexists;
                    break;
                case 39:
                    mes = R.string.err_ssms_server_not_established;
                    break;
                // Ordinal 11 sets MainActivity.uiActive and keeps mes at 0. Ordinal 12 has no
                // case, so it falls to the wrong credentials text.
                case 11:
                    MainActivity.uiActive = true;
                    break;
                default:
                    mes = R.string.err_wrong_credentials;
                    break;
            }
            
            // There is no alert for UPDATE_NECESSARY, so this handler produces no click for that
            // status.
            if (result != AstStatus.UPDATE_NECESSARY) 
            {
                AlertDialogs.showAlert(mes, this, false);                
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Runs first for any status, so the app is no longer marked busy once the dialog is
        // dismissed.
        appState.busy = false;

        // cases are AstStatus ordinals
        switch (lastResult.ordinal()) {
            case 0:
                AppUtils.getTopActivity().finish();
                break;
            
            case 1:
                // Needs at least one saved state. The queued update screen opens first, and the entry is
                // removed after the top activity finishes.
                activity.openUpdate(appState.savedStates.get(0));
                AppUtils.getTopActivity().finish();
                appState.savedStates.remove(0);
                break;
            
            // Retry path. For example, ordinal 39 shows the server-not-established alert, and
            // clicking it clears both PIN inputs and enables the activate button again.
            case 12:
            case 15:
            case 39:
                AppUtils.setViewText(AppUtils.getTopActivity(), R.id.reactivate_pin, "");
                AppUtils.setViewText(AppUtils.getTopActivity(), R.id.reactivate_pin_reenter, "");
                AppUtils.getTopActivity().findViewById(R.id.btn_reactivate_activate).setEnabled(true);
                break;
            
            // Ordinal 13, the unmapped certificate alert, restarts the app, as does every status
            // without its own case.
            case 13:
            	 AppFlowController.INSTANCE.restartApp();
                break;
            
            default:
            	 AppFlowController.INSTANCE.restartApp();
                break;
        }
    }

    @Override
    public final void reActivate(String activationcode, String pin1, String pin2)
    {
        Logger.logWithException(1, "doReActivation", null);
        // Only the activation code and the second PIN are turned into char arrays, and the first
        // PIN is passed as a String. The answer returns through onReActivationEnd.
        sdk.doReactivation(activationcode.toCharArray(), pin1, pin2.toCharArray());
    }
}
