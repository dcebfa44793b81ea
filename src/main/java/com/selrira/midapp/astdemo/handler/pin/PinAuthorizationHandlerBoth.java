package com.selrira.midapp.astdemo.handler.pin;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import app.bridge.BrowserHost;
import app.bridge.model.AstStatus;
import app.bridge.model.DialogResult;
import app.bridge.model.PinEvent;
import app.bridge.model.ProductType;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

/**
 * Implements a callback handler for a combination of all available devices (MID on your device, MID in a Smartcard
 * or Virtual Device as fallback.
 */
public class PinAuthorizationHandlerBoth extends PinAuthorizationHandler
        implements DialogInterface.OnClickListener {

    // holds the instance used by the singleton
    private static PinAuthorizationHandlerBoth instance;

    // holds the singleton's appState instance
    private AppState appState = AppState.INSTANCE;

    /**
     * Last PIN result. The same value is also handed to the transaction handler.
     */
    private AstStatus state;

    // holds the bundle
    private Bundle bundle;

    // holds the activity used by the singleton
    private MainActivity activity;

    // constructor, sets the activity used
    private PinAuthorizationHandlerBoth(MainActivity activity, BrowserHost transactionService) {
        // Only the first getInstance call reaches this constructor, so activity and service stay
        // the ones first passed.
        this.transactionService = transactionService;
        this.activity = activity;
    }

    // holds the TransactionService instance used for sending the response
    private BrowserHost transactionService;

    /**
     * Returns the instance of this singleton.
     *
     * @param activity the current {@link MainActivity}
     */
    public static PinAuthorizationHandlerBoth getInstance(MainActivity activity, BrowserHost transactionService) {
        if (instance == null) {
            instance = new PinAuthorizationHandlerBoth(activity, transactionService);
        } else {
            instance.activity = activity;
        }
        return instance;
    }

    /**
     * {@inheritDoc}
     * <p/>
     * On OK the UI is activated, on cancel or timeout the queued request is removed, otherwise an error is shown.
     */
    @Override
    public final void onPinRequiredEnd(ProductType device, AstStatus result, int pinRetryCount) {
        connection = device;
        this.state = result;
        // Passing the result on lets the transaction handler branch on it at block end. For
        // TransactionHandlerVD, ordinal 39 there shows the connection-lost dialog, which is why
        // case 39 shows nothing here.
        HandlerRegistry.getInstance().getTransactionHandler().setLastResult(state);
        Logger.logWithException(2, "onPinRequiredEnd called on class PinAuthorizationHandlerBoth", null);
        Logger.logWithException(2, result.name() + ", " + pinRetryCount + ", " + device.name(), null);

        ProgressDialogs.dismissConnectingDialog();

        //we have an error!! - display it
        if (!(result == AstStatus.OK || result == AstStatus.USER_CANCEL || result == AstStatus.USER_CONFIRMATION_TIMEOUT)) {
            // Switching on ordinal() ties these cases to the declaration order of AstStatus.
            switch (result.ordinal()) {
                // status ordinal 39 (connection lost) shows no dialog here
                case 39:

                    break;
                // status ordinal 6: wrong PIN
                case 6:
                    // Example: with 2 retries left the text is the wrong-PIN line, a newline, then
                    // the retries text followed by " 2". A count of 0 or less shows the
                    // max-retries text instead.
                    String text = activity.getString(R.string.err_wrong_pin) +
                                  (pinRetryCount > 0 ? ("\n" + activity.getString(R.string.err_retries) + " "
                                                        + pinRetryCount)
                                                     : ("\n" + activity.getString(R.string.err_max_retries)));
                    // This handler is the listener, so dismissing the dialog runs onClick and
                    // re-enables the PIN screen.
                    AlertDialogs.showMessage(text, this, false);
                    break;
                default:
                    AlertDialogs.showInternalError(result.getCode(), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            AppFlowController.INSTANCE.restartApp();
                        }

                    });
            }
        } else {
            //User cancel or confirmation timeout
            if ((result == AstStatus.USER_CANCEL || result == AstStatus.USER_CONFIRMATION_TIMEOUT)) {

                //lets see which device was used
                int queue_prio = device == ProductType.MIDENTITY ? 1 : 2;

                //in case we have a canceled or timeout thing, we need to remove the element from the stack
                if (bundle.getInt("QUEUE_PRIORITY") == queue_prio) {
                    // The priority is derived from the ending device: MIDENTITY gives 1, anything
                    // else gives 2. The bundle from the last onPinRequiredBegin is removed only
                    // when its priority matches. That bundle must exist, so onPinRequiredBegin has
                    // to run before this.
                    appState.savedStates.remove(bundle);
                }

                //update the notification anyway
                AppFlowController.INSTANCE.updateNotificationCount();

            } else {
                //activate the UI
                MainActivity.uiActive = true;
                // After a successful PIN, requests are no longer queued just because an update was
                // required.
                appState.updateRequired = false;
            }
        }

    }

    /*
     * (non-Javadoc)
     * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
         // Expects the top activity to be a PIN screen holding both buttons and the pin field.
         // This undoes the locked state after a wrong-PIN message.
         View resetButton = AppUtils.getTopActivity().findViewById(R.id.btn_enter_pin_cancel);
         resetButton.setEnabled(true);

        View confirmButton = AppUtils.getTopActivity().findViewById(R.id.btn_enter_pin_ok);
        confirmButton.setEnabled(true);

        appState.busy = false;

        AppUtils.setViewText(AppUtils.getTopActivity(), R.id.pin, "");
    }


    /**
     * {@inheritDoc}
     * <p/>
     * Opens the PIN screen for the device or queues the request if the UI is not active.
     */
    @Override
    public final void onPinRequiredBegin(ProductType device, PinEvent reason) {
        connection = device;
        Logger.logWithException(2, "onPinRequiredBegin called on class PinAuthorizationHandlerBoth", null);
        Logger.logWithException(2, reason.name() + ", " + device.name(), null);
        // save the information for later processing
        bundle = new Bundle();

        // Virtual device requests get priority 2 and all others get 1, which sortQueue uses to
        // order the queue.
        if (device == ProductType.VIRTUALDEVICE) {
            bundle.putInt("QUEUE_PRIORITY", 2);
        } else {
            bundle.putInt("QUEUE_PRIORITY", 1);
        }

        // PIN requests use type 1 and transactions use type 2.
        bundle.putInt("QUEUE_TYPE", 1);
        bundle.putString("DEVICE", device.name());
        bundle.putString("REASON", reason.name());


        // A pending update forces queuing even while the UI is active.
        if (MainActivity.uiActive && !appState.updateRequired) {
            // differentiate between the devices
            if (device == ProductType.MIDENTITY) {
                // open the enter pin screen
                activity.openHardwareEnterPin();
            } else {
                // open the enter pin screen
                activity.openEnterPin();
            }
        } else {
            // if the UI isn't currently in an active Activity, the pin request is saved for later processing
            appState.savedStates.add(bundle);

            // sort the queue
            AppFlowController.INSTANCE.sortQueue();

            // check the active activity
            if (AppFlowController.isInteractionActivityShown()) {
                // When an interaction screen is already shown, only a read-only notification is
                // posted.
                AppFlowController.INSTANCE.showReadOnlyNotification(AppUtils.getTopActivity());
            } else {
                // show the notification
                AppFlowController.INSTANCE.showNotification(AppUtils.getTopActivity());
            }

        }
    }


    /**
     * {@inheritDoc}
     * <p/>
     * Forwards the entered PIN, or an empty one, to the transaction service.
     */
    @Override
    public final void doPinRequired(ProductType device, DialogResult doPinRequiredParam, String pin) {
        //debug
        Logger.logWithException(1, "doPinRequired", null);

        // A null PIN is sent as an empty array, so pinCallback always receives a non-null array.
        if (pin == null) {
            //no pin entered
            transactionService.doPinRequired(device, doPinRequiredParam, new char[0]);
        } else {
            //pin entered
            transactionService.doPinRequired(device, doPinRequiredParam, pin.toCharArray());
        }
    }
}
