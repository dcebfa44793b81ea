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
 * Implements a callback handler for the Virtual Device usage. It will forward the response of the AST to the
 * transaction service and react (UI events) to the events the AST throws. This
 * class will be called for selected events! Do not implement any processing logic here
 */
public class PinAuthorizationHandlerVD extends PinAuthorizationHandler
        implements DialogInterface.OnClickListener {

    // holds the instance used by the singleton
    private static PinAuthorizationHandlerVD instance;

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
    private PinAuthorizationHandlerVD(MainActivity activity, BrowserHost transactionService) {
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
    public static PinAuthorizationHandlerVD getInstance(MainActivity activity, BrowserHost transactionService) {
        // Later calls keep the first service and take the activity passed in.
        if (instance == null) {
            instance = new PinAuthorizationHandlerVD(activity, transactionService);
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
        // TransactionHandlerVD, ordinal 39 shows the connection-lost dialog there, so case 39 is
        // silent here.
        HandlerRegistry.getInstance().getTransactionHandler().setLastResult(result);
        Logger.logWithException(2, "onPinRequiredEnd called on class PinAuthorizationHandlerVD", null);
        Logger.logWithException(2, result.name() + ", " + pinRetryCount, null);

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
                    // Example: 1 retry left gives the wrong-PIN line, a newline, the retries text
                    // and " 1". A count of 0 or less appends the max-retries text.
                    String text = activity.getString(R.string.err_wrong_pin) +
                                  (pinRetryCount > 0 ? ("\n" + activity.getString(R.string.err_retries) + " "
                                                        + pinRetryCount)
                                                     : ("\n" + activity.getString(R.string.err_max_retries)));
                    // This handler is the listener, so closing the message re-enables the PIN
                    // screen through onClick.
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

        // Expects the top activity to be the PIN screen with both buttons and the pin field. It
        // unlocks input and clears the entered PIN.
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
     * Opens the PIN screen or queues the request if the UI is not active.
     */
    @Override
    public final void onPinRequiredBegin(ProductType device, PinEvent reason) {
        connection = device;
        Logger.logWithException(2, "onPinRequiredBegin called on class PinAuthorizationHandlerVD", null);
        Logger.logWithException(2, reason.name(), null);
        // save the information for later processing
        bundle = new Bundle();
        // Virtual device requests always carry priority 2 and type 1.
        bundle.putInt("QUEUE_PRIORITY", 2);
        bundle.putInt("QUEUE_TYPE", 1);
        bundle.putString("DEVICE", device.name());
        bundle.putString("REASON", reason.name());



        // Only uiActive is checked. On cancel or timeout, onPinRequiredEnd removes this bundle
        // whether or not it was queued.
        if (MainActivity.uiActive ) {

            // open the enter pin screen
            activity.openEnterPin();

        } else {
            // if the UI isn't currently in an active Activity, the pin request is saved for later processing
            appState.savedStates.add(bundle);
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
