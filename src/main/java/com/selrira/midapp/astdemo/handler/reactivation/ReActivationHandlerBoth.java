/*
 * Drives device reactivation through the SDK and turns its result into a dialog and a follow-up
 * screen action. reActivate hands the activation code and PINs to the SDK. onReActivationEnd
 * stores the status in lastResult and shows a success message or an error alert, with this object
 * as the click listener. onClick then branches on that stored status, so it acts on the latest
 * result.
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

public class ReActivationHandlerBoth extends AbstractReActivationHandler implements DialogInterface.OnClickListener
{    
    /**
     * Shared app state: onClick clears its busy flag and reads its savedStates queue.
     */
    private AppState appState = AppState.INSTANCE;

    /**
     * Replaced by each later getInstance call, so the update screen opens on the activity passed
     * in most recently.
     */
    private MainActivity activity;
    /**
     * Written only by onReActivationEnd and read by onClick, so onClick relies on a result having
     * arrived first.
     */
    private AstStatus lastResult;
    private BrowserHost sdk;

    private static ReActivationHandlerBoth instance;

    private ReActivationHandlerBoth(MainActivity activity, BrowserHost sdk)
    {
        this.sdk = sdk;
        this.activity = activity;
    }

    /**
     * Lazy singleton. The first sdk is kept for the life of the process; the activity is the one
     * passed in last.
     */
    public static ReActivationHandlerBoth getInstance(MainActivity activity, BrowserHost sdk)
    {
        if (instance == null)
        {
            instance = new ReActivationHandlerBoth(activity, sdk);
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
        Logger.logWithException(2, "onReActivationEnd called on class ReActivationHandlerBoth", null);
        Logger.logWithException(2, result.name(), null);
        // Dismissed before any dialog is shown, for success and failure alike.
        ProgressDialogs.dismissConnectingDialog();
        lastResult = result;

        // Success is decided by enum name, so only OK and UPDATE_AVAILABLE take the message path
        // and every other status goes to the alert branch.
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
            // If the ordinal matches neither case, mes is still 0 when it is passed here.
            AlertDialogs.showMessageResource(mes, this, false);
        }
        else
        {
            int mes = 0;
            // cases are AstStatus ordinals
            switch (result.ordinal())
            {
                // Ordinal 11 only sets the static uiActive flag and leaves mes at 0. Any unlisted
                // ordinal, such as 12, maps to err_wrong_credentials.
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
                case 11:
                    MainActivity.uiActive = true;
                    break;
                default:
                    mes = R.string.err_wrong_credentials;
                    break;
            }
            
            // UPDATE_NECESSARY gets no alert from this handler, so no onClick follows for that
            // status here.
            if (result != AstStatus.UPDATE_NECESSARY) 
            {
                AlertDialogs.showAlert(mes, this, false);                
            }
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // Cleared before branching, so closing any dialog frees the busy flag, whatever the
        // status.
        appState.busy = false;

        // cases are AstStatus ordinals
        switch (lastResult.ordinal()) {
            case 0:
                AppUtils.getTopActivity().finish();
                break;
            
            case 1:
                // savedStates must be non-empty. The queued update screen opens before the top
                // activity closes, and only then is it removed.
                activity.openUpdate(appState.savedStates.get(0));
                AppUtils.getTopActivity().finish();
                appState.savedStates.remove(0);
                break;
            
            // Example: status ordinal 15 shows the expired activation number alert. Its click
            // empties both PIN fields and re-enables the reactivate button for another try.
            case 12:
            case 15:
            case 39:
                AppUtils.setViewText(AppUtils.getTopActivity(), R.id.reactivate_pin, "");
                AppUtils.setViewText(AppUtils.getTopActivity(), R.id.reactivate_pin_reenter, "");
                AppUtils.getTopActivity().findViewById(R.id.btn_reactivate_activate).setEnabled(true);
                break;
            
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
        // The activation code and the second PIN go to the SDK as char arrays, while the first PIN
        // stays a String. The result comes back later through onReActivationEnd.
        sdk.doReactivation(activationcode.toCharArray(), pin1, pin2.toCharArray());
    }
}
