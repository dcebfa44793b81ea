/*
 * Singleton callback handler that runs the transaction UI for both the virtual device and hardware
 * products. onTransactionBlockBegin starts a one-second Timer per product; its task posts a
 * runnable to the UI thread that writes the remaining seconds to AppState and to the progress bar
 * of the matching screen. onTransactionBegin and onInfoHardwareTransactionBegin either open a
 * screen at once or queue a Bundle in state.savedStates and notify, and the end callbacks remove
 * that Bundle again (onTransactionEnd only when no internal error is shown). onTransactionEnd
 * stores its status in lastResult. After cancelling the product's timer, onTransactionBlockEnd
 * reads lastResult to either close the screen and run the queue or, for ordinal 39, alert and
 * restart.
 */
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

public class TransactionHandlerBoth extends AbstractTransactionHandler {

    /**
     * Created by the first getInstance call and reused afterwards.
     */
    private static TransactionHandlerBoth instance;

    /**
     * Static, so it belongs to the class rather than the instance. onTransactionBlockBegin sets it
     * for VIRTUALDEVICE, and cancelTimer nulls it.
     */
    private static Timer virtualTimer;

    /**
     * Non-null from a non-virtual onTransactionBlockBegin until cancelTimer, which is what
     * isHardwareTimerRunning reports.
     */
    private static Timer hardwareTimer;

    /**
     * Wall-clock milliseconds at block begin; the virtual progress runnable subtracts it from the
     * current time to get the elapsed time.
     */
    private long virtualStartTime;

    private long hardwareStartTime;

    private BrowserHost engine;

    private MainActivity activity;

    /**
     * Bundle from the latest onTransactionBegin; onTransactionEnd removes this object from the
     * queue.
     */
    private Bundle transactionBundle;

    /**
     * Bundle queued by the latest deferred onInfoHardwareTransactionBegin, removed by
     * onInfoHardwareTransactionEnd.
     */
    private Bundle hardwareBundle;

    private AppState state = AppState.INSTANCE;

    private AppFlowController controller = AppFlowController.INSTANCE;

    /**
     * Raised by each onTransactionBlockBegin and lowered by each onTransactionBlockEnd, so it
     * counts blocks begun but not yet ended across both products.
     */
    public static int activeTransactionCount;

    /**
     * Timeouts are in seconds: the runnables multiply them by 1000 and compare the result with
     * elapsed milliseconds.
     */
    private int virtualTimeout;

    private int hardwareTimeout;

    /**
     * Status from the last onTransactionEnd or setLastResult. onTransactionBlockEnd turns null
     * into OK. It is never cleared, so a later block sees the previous value unless a new one is
     * set.
     */
    private AstStatus lastResult;

    private TransactionHandlerBoth(MainActivity activity, BrowserHost engine) {
        this.engine = engine;
        this.activity = activity;
    }

    /**
     * Creates the single instance lazily; later calls keep the engine from the first call and take
     * the activity passed in.
     */
    public static TransactionHandlerBoth getInstance(MainActivity activity, BrowserHost engine) {
        if (instance == null) {
            instance = new TransactionHandlerBoth(activity, engine);
        } else {
            instance.activity = activity;
        }
        return instance;
    }

    public static boolean isHardwareTimerRunning() {
        return hardwareTimer != null;
    }

    @Override
    public final void doTransaction(DialogResult result, String signature) {
        Logger.logWithException(1, "doTransaction", null);
        // Always forwards with VIRTUALDEVICE as the product.
        engine.doTransaction(ProductType.VIRTUALDEVICE, result, signature);
    }

    @Override
    public final void onTransactionBlockBegin(ProductType product, int timeout) {

        activeTransactionCount++;

        Logger.logWithException(2, new StringBuilder(
                "onTransactionBlockBegin called on class TransactionHandlerBoth").append(product.name())
                .append(", ").append(timeout)
                .toString(), null);

        // Each transaction callback sets the inherited connection field to the product it reports.
        connection = product;

        // Any product other than VIRTUALDEVICE takes the hardware timer branch.
        if (product == ProductType.VIRTUALDEVICE) {

            virtualTimeout = timeout;

            virtualStartTime = System.currentTimeMillis();
            virtualTimer = new Timer();
            TimerTask progressTask = new TimerTask() {
                @Override
                public void run() {
                    // A TimerTask runs on the Timer's background thread, so the view update is
                    // posted to the UI thread of the current top activity.
                    AppUtils.getTopActivity().runOnUiThread(virtualProgressUpdater);

                }
            };
            // Delay 0 and period 1000 ms: the first update runs at once, then about once a second
            // until cancelTimer.
            virtualTimer.schedule(progressTask, 0, 1000);

        } else {

            hardwareTimeout = timeout;

            hardwareStartTime = System.currentTimeMillis();
            hardwareTimer = new Timer();
            TimerTask updateTask = new TimerTask() {
                @Override
                public void run() {
                    AppUtils.getTopActivity().runOnUiThread(hardwareProgressUpdater);

                }
            };
            hardwareTimer.schedule(updateTask, 0, 1000);

        }

    }

    private Runnable virtualProgressUpdater = new Runnable() {

        @Override
        public void run() {
            try {
                // Example: timeout 60 and 12,500 ms elapsed give (60000 - 12500) / 1000 = 47
                // seconds left and progress 60 - 47 = 13. Once 60,000 ms have passed nothing is
                // updated, though the timer keeps firing until cancelled.
                long timeElapsed = System.currentTimeMillis() - virtualStartTime;

                if (timeElapsed < virtualTimeout * 1000) {

                    long remainingSeconds = (virtualTimeout * 1000 - timeElapsed) / 1000;
                    // The remaining seconds go into state.startTime even when no transaction
                    // screen is on top.
                    state.startTime = remainingSeconds;

                    // Screens are matched by simple class name, so the bar only moves while the
                    // virtual PIN or transaction screen is on top.
                    if (AppUtils.getTopActivity().getClass().getSimpleName()
                            .equals("EnterPinActivity") || AppUtils.getTopActivity().getClass().getSimpleName()
                            .equals("TransactionActivity")) {

                        ProgressBar view = (ProgressBar) AppUtils.getTopActivity()
                                .findViewById(R.id.progress_bar);
                        // A matching screen without the progress_bar view is skipped, and its text
                        // is not set either.
                        if (view != null) {
                            view.setMax(virtualTimeout);

                            String text = String.format(AppUtils.getTopActivity().getResources()
                                    .getString(
                                            R.string.dlg_trn_progress_text), remainingSeconds);
                            AppUtils.setViewText(AppUtils.getTopActivity(), R.id.progress_text, text);
                            view.setProgress(virtualTimeout - (int) remainingSeconds);
                        }
                    }

                }
            } catch (Exception e) {
                // An exception in one tick is logged here rather than thrown on the UI thread, and
                // the next tick tries again.
                Logger.logWithException(3, "app transaction timer failed BOTH.", e);
            }
        }
    };

    private Runnable hardwareProgressUpdater = new Runnable() {

        @Override
        public void run() {
            try {
                long timeElapsed = System.currentTimeMillis() - hardwareStartTime;
                if (timeElapsed < hardwareTimeout * 1000) {

                    long remainingSeconds = (hardwareTimeout * 1000 - timeElapsed) / 1000;

                    // The hardware countdown uses state.endTime, separate from the virtual one in
                    // startTime.
                    state.endTime = remainingSeconds;

                    // Only the hardware PIN and hardware transaction screens show this countdown.
                    if (AppUtils.getTopActivity().getClass().getSimpleName()
                            .equals("HardwareEnterPinActivity") || AppUtils.getTopActivity().getClass()
                            .getSimpleName().equals("HardwareTransactionActivity")) {
                        ProgressBar view = (ProgressBar) AppUtils.getTopActivity()
                                .findViewById(R.id.progress_bar);
                        if (view != null) {
                            view.setMax(hardwareTimeout);

                            String text = String.format(AppUtils.getTopActivity().getString(
                                    R.string.dlg_trn_progress_text), remainingSeconds);
                            AppUtils.setViewText(AppUtils.getTopActivity(), R.id.progress_text, text);
                            view.setProgress(hardwareTimeout - (int) remainingSeconds);
                        }
                    }

                }
            } catch (Exception e) {
                Logger.logWithException(3, "hardware transaction timer failed BOTH.", e);
            }
        }
    };

    @Override
    public void cancelTimer(ProductType product) {
        Logger.logWithException(1, "remove " + product + " transaction timer from TransactionHandlerBoth", null);
        // VIRTUALDEVICE stops the virtual timer; any other product, null included, stops the
        // hardware timer.
        if (product == ProductType.VIRTUALDEVICE) {
            if (virtualTimer != null) {
                // cancel ends the Timer thread and any further runs, purge drops the cancelled
                // tasks, and nulling the field makes a second call do nothing.
                virtualTimer.cancel();
                virtualTimer.purge();
                virtualTimer = null;

            }

        } else {

            if (hardwareTimer != null) {
                hardwareTimer.cancel();
                hardwareTimer.purge();
                // Clearing this field is what makes isHardwareTimerRunning return false.
                hardwareTimer = null;
            }
        }
    }

    @Override
    public void onInfoHardwareTransactionBegin() {
        Logger.logWithException(2,
                "onInfoHardwareTransactionBegin called on class TransactionHandlerBoth", null);
        // The screen opens at once only while MainActivity reports the UI active and no update is
        // required. Otherwise a Bundle with priority 1 and type 2 is queued, the queue is sorted
        // and a notification is shown.
        if (MainActivity.uiActive && !state.updateRequired) {
            state.hardwareDevice = ProductType.MIDENTITY;
            state.confirmationType = ConfirmationType.HARDWARE_CONFIRMATION.getCode();
            activity.openHardwareTransaction();
        } else {
            hardwareBundle = new Bundle();
            hardwareBundle.putInt("QUEUE_PRIORITY", 1);
            hardwareBundle.putInt("QUEUE_TYPE", 2);
            state.savedStates.add(hardwareBundle);
            controller.sortQueue();
            // A read-only notification is used while an interaction screen is already shown, and
            // the normal one otherwise.
            if (AppFlowController.isInteractionActivityShown()) {
                controller.showReadOnlyNotification(AppUtils.getTopActivity());
            } else {
                controller.showNotification(AppUtils.getTopActivity());
            }
        }

    }

    @Override
    public void onInfoHardwareTransactionEnd() {
        Logger.logWithException(2,
                "onInfoHardwareTransactionEnd called on class TransactionHandlerBoth", null);
        // Removes only the Bundle queued by the last deferred begin; if the screen opened
        // directly, nothing new was queued.
        state.savedStates.remove(hardwareBundle);
        controller.updateNotificationCount();
    }

    @Override
    public void setLastResult(AstStatus result) {
        lastResult = result;
    }

    @Override
    public final void onTransactionBegin(ProductType product, String displayData, ConfirmationType type) {

        connection = product;
        Logger.logWithException(2,
                new StringBuilder(
                        "onTransactionBegin called on class TransactionHandlerBoth").append(
                        product.name()).append(", ").append(
                        displayData).append(", ").append(type.name()).toString(), null);


        // With useInbox, displayData is stored as a message, and only when that sets
        // hardwareLocked is the current message loaded into sessionInfo, which onTransactionEnd
        // uses to record the outcome.
        if (ConfigHolder.INSTANCE.useInbox) {
            AppState.INSTANCE.hardwareLocked = MessageStore
                    .insertMessage(displayData, AppUtils.getTopActivity());

            if (AppState.INSTANCE.hardwareLocked) {
                AppState.INSTANCE.sessionInfo = MessageStore
                        .loadCurrentMessage(AppUtils.getTopActivity());
            }
        }


        // save variables in state
        state.confirmationType = type.getCode();
        state.displayData = displayData;

        // Besides the queue fields, the Bundle carries the device, display data and confirmation
        // type, so the queued entry holds the transaction's data. Its priority is 2, where
        // hardware-info entries use 1.
        transactionBundle = new Bundle();
        transactionBundle.putString("DEVICE", product.name());
        transactionBundle.putString("DISPLAY_DATA", displayData);
        transactionBundle.putInt("CONFIRMATION_TYPE", type.getCode());
        transactionBundle.putInt("QUEUE_PRIORITY", 2);
        transactionBundle.putInt("QUEUE_TYPE", 2);
        // open the transaction screen directly when the UI is active, otherwise queue it
        if (MainActivity.uiActive && !state.updateRequired) {
            activity.openTransaction();
        } else {
            // Only this branch adds the Bundle. When the screen opens directly the Bundle is built
            // but not queued, and the later remove finds nothing.
            state.savedStates.add(transactionBundle);
            controller.sortQueue();
            if (AppFlowController.isInteractionActivityShown()) {
                controller.showReadOnlyNotification(AppUtils.getTopActivity());
            } else {
                controller.showNotification(AppUtils.getTopActivity());
            }
        }
    }

    @Override
    public final void onTransactionEnd(ProductType product, AstStatus statusCode) {
        connection = product;
        // Saved for onTransactionBlockEnd, which uses it to choose between closing the screen and
        // the connection-lost alert.
        lastResult = statusCode;
        Logger.logWithException(2,
                new StringBuilder(
                        "onTransactionEnd called on class TransactionHandlerBoth")
                        .append(product.name()).append(", ").append(
                        statusCode.name()).toString(), null);

        // Any connecting dialog is dismissed before the result is handled.
        ProgressDialogs.dismissConnectingDialog();

        if (ConfigHolder.INSTANCE.useInbox && AppState.INSTANCE.sessionInfo != null) {
            // status ordinals 0, 4 and 5 are stored as accepted, denied and timed out
            int ordinal = statusCode.ordinal();
            if (ordinal == 0) {
                MessageStore.updateCurrentMessageState(SessionData.RequestStatus.ACCEPTED, AppUtils.getTopActivity());
            } else if (ordinal == 4) {
                MessageStore.updateCurrentMessageState(SessionData.RequestStatus.DENIED, AppUtils.getTopActivity());
            } else if (ordinal == 5) {
                MessageStore.updateCurrentMessageState(SessionData.RequestStatus.TIMEOUT, AppUtils.getTopActivity());
            }
            // Cleared for every status, so statuses other than those three leave the stored
            // message state unchanged, and a later end cannot update the same message.
            AppState.INSTANCE.sessionInfo = null;
        }

        int ordinal = statusCode.ordinal();
        // Ordinals 0, 4 and 5, plus 39 (whose alert comes in onTransactionBlockEnd), remove the
        // queued Bundle and refresh the count. Any other ordinal, for example 7, shows an internal
        // error with its code and leaves the Bundle queued; confirming the error restarts the app.
        if (ordinal != 0 && ordinal != 39 && ordinal != 4 && ordinal != 5) {
            AlertDialogs.showInternalError(statusCode.getCode(), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    controller.restartApp();
                }
            });
        } else {
            state.savedStates.remove(transactionBundle);
            controller.updateNotificationCount();
        }

    }

    @Override
    public final void onTransactionBlockEnd(ProductType product) {

        // Decremented before anything else, so the count drops even if a later step throws.
        activeTransactionCount--;

        connection = product;
        Logger.logWithException(2, "onTransactionBlockEnd called on class TransactionHandlerBoth", null);

        Logger.logWithException(2, product.name(), null);

        // Stops only the timer for this product, leaving the other product's countdown running.
        cancelTimer(product);

        if (lastResult == null) {
            // A block that ends with no recorded status is treated as OK.
            lastResult = AstStatus.OK;
        }

        // status ordinal 39 means the connection to the server was lost
        if (lastResult.ordinal() != 39) {
            // Class name of the screen on top when the block ends; that screen is closed only if
            // it belongs to this product's flow.
            String className = AppUtils.getTopActivity().getClass().getSimpleName();

            if (product == ProductType.VIRTUALDEVICE) {
                if (className.equals("EnterPinActivity") ||
                        className.equals("TransactionActivity")) {
                    // The screen is finished and removed from the activity stack, and then the
                    // queue is run so the next deferred entry can be shown.
                    AppUtils.getTopActivity().finish();
                    state.activityStack.remove(AppUtils.getTopActivity());
                    controller.runQueue();
                }
            } else {
                if (className.equals("HardwareEnterPinActivity") || className.equals(
                        "HardwareTransactionActivity")) {

                    AppUtils.getTopActivity().finish();
                    state.activityStack.remove(AppUtils.getTopActivity());
                    controller.runQueue();

                }
            }
        } else {
            // Confirming this alert restarts the app.
            AlertDialogs.showAlert(R.string.err_ssms_connection_lost,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            controller.restartApp();
                        }
                    }, false);
        }
    }
}
