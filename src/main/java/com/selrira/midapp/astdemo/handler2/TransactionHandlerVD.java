package com.selrira.midapp.astdemo.handler2;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ProgressBar;

import app.bridge.BrowserHost;
import app.bridge.model.AstStatus;
import app.bridge.model.ConfirmationType;
import app.bridge.model.DialogResult;
import app.bridge.model.ProductType;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.database.MessageStore;
import com.selrira.midapp.astdemo.model.SessionData;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This callback handler implements the transaction callbacks for virtual device usage. It will forward the response
 * of the AST to the transaction service and react (UI events) to the events the AST throws. This
 * class will be called for selected events! Do not implement any processing logic here.
 **/
public class TransactionHandlerVD extends AbstractTransactionHandler {
    // holds the instance used by the singleton
    private static TransactionHandlerVD instance;
    /**
     * Last result seen. It is written by onTransactionEnd and by setLastResult from the PIN
     * handlers. onTransactionBlockEnd branches on it, so one of those must have run before a block
     * ends.
     */
    private AstStatus state;
    private BrowserHost transactionService;
    // holds the activity used by the singleton
    private MainActivity activity;
    /**
     * Holds the bundle of the most recent onTransactionBegin. onTransactionEnd removes exactly
     * this one from savedStates, so an older queued transaction stays queued.
     */
    private Bundle bundle;
    // holds the singleton's appState instance
    private AppState appState = AppState.INSTANCE;
    // holds the singleton's pinController instance
    private AppFlowController pinController = AppFlowController.INSTANCE;
    // start time of the current transaction block
    private long blockStartTime;
    // used to store the total length of the current timeout
    private int blockTimeoutSeconds;
    // used as a Timer
    private static Timer timer;
    // counts the running blocks
    public static int blockDepth = 0;

    // constructor, sets the activity used
    private TransactionHandlerVD(MainActivity activity, BrowserHost transactionService) {
        // Only the first getInstance call reaches this constructor, so activity and service stay
        // the ones passed that first time.
        this.transactionService = transactionService;
        this.activity = activity;
    }


    @Override
    public void onInfoHardwareTransactionEnd() {

    }

    @Override
    public void onInfoHardwareTransactionBegin() {

    }

    /**
     * {@inheritDoc}
     * <p/>
     * Opens the transaction screen or queues the transaction if the UI is not active.
     */
    @Override
    public final void onTransactionBegin(ProductType product, String text, ConfirmationType type) {
        connection = product;
        Logger.logWithException(2, "onTransactionBegin called on class TransactionHandlerVD", null);
        Logger.logWithException(2, text + ", " + type.name(), null);

        // store the message
        if(ConfigHolder.INSTANCE.useInbox){
            // The return value of insertMessage decides whether the current message is loaded
            // below. onTransactionEnd records a decision only when sessionInfo is set.
            appState.hardwareLocked = MessageStore.insertMessage(text, AppUtils.getTopActivity());

            //if there is a new Message we need to load it...
            if(appState.hardwareLocked){
                appState.sessionInfo = MessageStore.loadCurrentMessage(AppUtils.getTopActivity());
            }
        }


        appState.confirmationType = type.getCode();
        appState.displayData = text;
        bundle = new Bundle();
        bundle.putString("DEVICE", product.name());
        bundle.putString("DISPLAY_DATA", text);
        bundle.putInt("CONFIRMATION_TYPE", type.getCode());
        // Transactions are queued with priority 2 and type 2. PIN requests use type 1.
        bundle.putInt("QUEUE_PRIORITY", 2);
        bundle.putInt("QUEUE_TYPE", 2);
        // The bundle is queued only while the UI is inactive, but it is kept in the field either
        // way.
        if (MainActivity.uiActive) {
            activity.openTransaction();
        } else {
            // if the UI isn't currently in an active Activity, the transaction info is saved for later processing
            appState.savedStates.add(bundle);
        }
    }

    /**
     * {@inheritDoc}
     * <p/>
     * Stores the result of a loaded message request and shows an error dialog for unexpected results.
     */
    @Override
    public final void onTransactionEnd(ProductType product, AstStatus result) {
        this.connection = product;
        state = result;
        Logger.logWithException(2, "onTransactionEnd called on class TransactionHandlerVD", null);
        Logger.logWithException(2, result.name(), null);
        // Closes the connecting dialog before any error dialog below can appear.
        ProgressDialogs.dismissConnectingDialog();

        if(ConfigHolder.INSTANCE.useInbox){
            // store the user's decision for the loaded message
            if(AppState.INSTANCE.sessionInfo != null){
                // Results other than these three store no decision. sessionInfo is still cleared,
                // so a later transaction end records nothing for this message.
                switch (result){
                    case OK:
                        MessageStore.updateCurrentMessageState(SessionData.RequestStatus.ACCEPTED, AppUtils.getTopActivity());
                        break;
                    case USER_CANCEL:
                        MessageStore.updateCurrentMessageState(SessionData.RequestStatus.DENIED, AppUtils.getTopActivity());
                        break;
                    case USER_CONFIRMATION_TIMEOUT:
                        MessageStore.updateCurrentMessageState(SessionData.RequestStatus.TIMEOUT, AppUtils.getTopActivity());
                        break;
                }

                AppState.INSTANCE.sessionInfo = null;
            }
        }


        // status ordinal 39 (connection lost) is reported when the block ends
        if (!(result == AstStatus.OK ||
              result.ordinal() == 39 ||
              result == AstStatus.USER_CANCEL ||
              result == AstStatus.USER_CONFIRMATION_TIMEOUT)) {
            // Any other result only offers a restart, and its bundle is left in savedStates.
            AlertDialogs.showInternalError(result.getCode(), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    pinController.restartApp();
                }

            });
        } else {
            appState.savedStates.remove(bundle);
        }
    }

    /**
     * {@inheritDoc}
     * <p/>
     * Decreases the blockDepth counter, stops the timer and closes the PIN or transaction screen.
     */
    @Override
    public final void onTransactionBlockEnd(ProductType product) {
        // The counter drops before any other step, so later failures in this method cannot leave
        // it raised.
        blockDepth--;
        connection = product;
        Logger.logWithException(2, "onTransactionBlockEnd called on class TransactionHandlerVD", null);
        // Stops the progress ticks before the screen they update is closed.
        cancelTimer(null);

        // ordinal() depends on the declaration order of AstStatus. Reordering that enum changes
        // which status takes this branch.
        if (state.ordinal() != 39) {
            //close activity which uses wait screen
            String activityName = AppUtils.getTopActivity().getClass().getSimpleName();
            // Screens are matched by simple class name, so renaming either activity class stops it
            // being closed here.
            if (activityName.equals("EnterPinActivity") || activityName.equals("TransactionActivity")) {
                AppUtils.getTopActivity().finish();

                // remove it from our stack!
                appState.activityStack.remove(AppUtils.getTopActivity());

                //run the queue
                pinController.runQueue();
            }
        } else {
            // connection lost
            AlertDialogs.showAlert(R.string.err_ssms_connection_lost, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    pinController.restartApp();
                }

            }, false);
        }
    }


    /**
     * In this case we just call the TransactionService with the given parameters
     *
     * @param currentButton the result of the transaction dialog
     * @param enteredPin    T-PIN entered in the transaction dialog
     */
    @Override
    public void doTransaction(DialogResult currentButton, String enteredPin) {
        //debug
        Logger.logWithException(1, "doTransaction", null);
        // Always reports VIRTUALDEVICE, whatever product began the transaction.
        transactionService.doTransaction(ProductType.VIRTUALDEVICE, currentButton, enteredPin);
    }

    /**
     * {@inheritDoc}
     * <p/>
     * Starts a timer that updates the progress bar every second while the block is running.
     */
    @Override
    public final void onTransactionBlockBegin(ProductType product, int miliseconds) {
        // increase the counter
        blockDepth++;
        connection = product;
        Logger.logWithException(2, "onTransactionBlockBegin called on class TransactionHandlerVD", null);
        Logger.logWithException(2, miliseconds + "", null);
        // save the timeout
        blockTimeoutSeconds = miliseconds;
        // store the start of the timeout
        blockStartTime = System.currentTimeMillis();
        // A new Timer replaces the static one on each block. cancelTimer stops only the one
        // currently held.
        timer = new Timer();
        // The task runs on the Timer's own thread, so it only posts timerTick to the UI thread.
        // The first tick fires at once, then every second.
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // this is needed as we can not modify the GUI outside the main thread so every GUI related change must be run by the UI thread
                AppUtils.getTopActivity().runOnUiThread(timerTick);
            }
        };
        // schedule timerTask to run every 1 second
        timer.schedule(timerTask, 0, 1000);
    }

    /**
     * this method cancels the timer and sets timer to null;
     *
     * @param device can be null
     */
    @Override
    public void cancelTimer(ProductType device) {
        // A second call finds timer null and does nothing. The device argument is not used.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    /**
     * sets the last {@link AstStatus}
     *
     * @param status last {@link AstStatus}
     */
    @Override
    public void setLastResult(AstStatus status) {
        // Lets the PIN handlers supply the result that onTransactionBlockEnd checks.
        this.state = status;
    }

    /**
     * this method handles the UI views of the progress bar each second while a block is running
     */
    private Runnable timerTick = new Runnable() {
        @Override
        public void run() {
            try {
                // check if it's still running
                long timediff = System.currentTimeMillis() - blockStartTime;
                // Ticks after the timeout has passed change nothing. Example: a timeout of 30 with
                // 12500 ms elapsed gives (30000 - 12500) / 1000 = 17 seconds, because integer
                // division drops the half second.
                if (timediff < (blockTimeoutSeconds * 1000)) {
                    long seconds = (((blockTimeoutSeconds * 1000) - timediff) / 1000);
                    appState.startTime = seconds;
                    // update the dialog view
                    ProgressBar progress = (ProgressBar) AppUtils.getTopActivity().findViewById(R.id.progress_bar);
                    if (progress != null) {
                        // Max is the whole timeout and progress is the elapsed whole seconds, so
                        // 30 and 17 remaining give 13.
                        progress.setMax(blockTimeoutSeconds);
                        String text = String.format(AppUtils.getTopActivity().getResources().getString(R.string.dlg_trn_progress_text), seconds);
                        AppUtils.setViewText(AppUtils.getTopActivity(), R.id.progress_text, text);
                        progress.setProgress(blockTimeoutSeconds - (int) seconds);
                    }
                }
            } catch (Exception e) {
                // A failing tick is logged and swallowed, so it does not throw on the UI thread.
                // The next tick tries again.
                Logger.logWithException(3, "app transaction timer failed SW.", e);
            }
        }
    };

    /**
     * Returns the instance of this singleton.
     *
     * @param activity the current {@link MainActivity}
     */
    public static TransactionHandlerVD getInstance(MainActivity activity, BrowserHost transactionService) {
        // Later calls keep the first service and take the activity passed in.
        if (instance == null) {
            instance = new TransactionHandlerVD(activity, transactionService);
        } else {
            instance.activity = activity;
        }
        return instance;
    }

}
