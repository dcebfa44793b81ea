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
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

/**
 * Implements a callback handler for the hardware usage. It will forward the response of the AST to the
 * transaction service and react (UI events) to the events the AST throws. This
 * class will be called for selected events! Do not implement any processing logic here.
 */
public class PinAuthorizationHandlerHW extends PinAuthorizationHandler
        implements DialogInterface.OnClickListener {

    // holds the instance used by the singleton
    private static PinAuthorizationHandlerHW instance;

    // holds the singleton's appState instance
    private AppState appState = AppState.INSTANCE;

    // holds the bundle
    private Bundle bundle;

    // holds the activity used by the singleton
    private MainActivity activity;

    // constructor, sets the activity used
    private PinAuthorizationHandlerHW(MainActivity activity, BrowserHost transactionService) {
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
    public static PinAuthorizationHandlerHW getInstance(MainActivity activity, BrowserHost transactionService) {
        // Later calls keep the first service and take the activity passed in.
        if (instance == null) {
            instance = new PinAuthorizationHandlerHW(activity, transactionService);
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
        Logger.logWithException(2, "onPinRequiredEnd called on class PinAuthorizationHandlerHW", null);
        Logger.logWithException(2, result.name() + ", " + pinRetryCount, null);

        // Passing the result on lets the transaction handler act on the PIN outcome when the block
        // ends.
        HandlerRegistry.getInstance().getTransactionHandler().setLastResult(result);

        ProgressDialogs.dismissConnectingDialog();


        // OK marks the UI active. Cancel and timeout remove the bundle of the last
        // onPinRequiredBegin from savedStates. Any other result shows a dialog and leaves the
        // queue as it is.
        if (!(result == AstStatus.OK || result == AstStatus.USER_CANCEL || result == AstStatus.USER_CONFIRMATION_TIMEOUT)) {
            // Switching on ordinal() ties these cases to the declaration order of AstStatus.
            switch (result.ordinal()) {
                // status ordinal 39 (connection lost) shows no dialog here
                case 39:
                    break;
                // status ordinal 6: wrong PIN
                case 6:
                    // Example: 3 retries left appends a newline, the retries text and " 3". Zero
                    // or a negative count appends the max-retries text.
                    String text = activity.getString(R.string.err_wrong_pin) +
                                  (pinRetryCount > 0 ? ("\n" + activity.getString(R.string.err_retries) + " "
                                                        + pinRetryCount)
                                                     : ("\n" + activity.getString(R.string.err_max_retries)));
                    // This handler is the listener, so closing the message resets the PIN screen
                    // through onClick.
                    AlertDialogs.showMessage(text, this, false);
                    break;
                default:
                    AlertDialogs.showInternalError(result.getCode(), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            com.selrira.midapp.astdemo.util.AppFlowController.INSTANCE.restartApp();
                        }

                    });
            }
        } else {
            //cancel or confirmation timeout
            if ((result == AstStatus.USER_CANCEL || result == AstStatus.USER_CONFIRMATION_TIMEOUT)) {

                //in case we have a canceled or timeout thing, we need to remove the element from the stack
                appState.savedStates.remove(bundle);

            } else {
                //activate the UI
                MainActivity.uiActive = true;
            }
        }
    }


    /*
    * (non-Javadoc)
    * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
    */
    @Override
    public void onClick(DialogInterface dialog, int which) {

        // Expects the top activity to hold both PIN buttons and the pin field. It re-enables
        // input, clears busy and empties the field.
        View resetButton = AppUtils.getTopActivity().findViewById(R.id.btn_enter_pin_cancel);
        resetButton.setEnabled(true);

        View confirmButton = AppUtils.getTopActivity().findViewById(R.id.btn_enter_pin_ok);
        confirmButton.setEnabled(true);

        appState.busy = false;

        AppUtils.setViewText(AppUtils.getTopActivity(), R.id.pin, "");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onPinRequiredBegin(ProductType device, PinEvent reason) {
        connection = device;
        Logger.logWithException(2, "onPinRequiredBegin called on class PinAuthorizationHandlerHW", null);
        Logger.logWithException(2, reason.name(), null);
        // save the information for later processing
        bundle = new Bundle();

        // Every request from this handler has priority 1, whatever the device.
        bundle.putInt("QUEUE_PRIORITY", 1);
        bundle.putInt("QUEUE_TYPE", 1);
        bundle.putString("DEVICE", device.name());
        bundle.putString("REASON", reason.name());

        // Unlike PinAuthorizationHandlerBoth, updateRequired is not checked here, and the queue is
        // neither sorted nor notified.
        if (MainActivity.uiActive) {
            // start the hardware enter pin activity
            activity.openHardwareEnterPin();
        } else {
            // if the UI isn't currently in an active Activity, the pin request is saved for later processing
            appState.savedStates.add(bundle);
        }
    }


    /**
     * {@inheritDoc}
     */
    @Override
    public final void doPinRequired(ProductType device, DialogResult doPinRequiredParam, String pin) {
        //debug
        Logger.logWithException(1, "doPinRequired", null);
        // A null PIN becomes an empty array, so pinCallback never receives null.
        if (pin == null) {
            //no pin entered
            transactionService.doPinRequired(device, doPinRequiredParam, new char[0]);
        } else {
            //pin entered
            transactionService.doPinRequired(device, doPinRequiredParam, pin.toCharArray());
        }
    }
}
