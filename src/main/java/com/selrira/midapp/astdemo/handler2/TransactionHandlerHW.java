/*
 * Singleton callback handler for the hardware-only flow, keeping one static Timer for the
 * countdown. onTransactionBlockBegin records the timeout and start time and schedules a one-second
 * task. That task posts progressUpdater to the UI thread, which writes the remaining seconds to
 * state.endTime and to any progress bar on the top activity. onInfoHardwareTransactionBegin opens
 * the hardware screen or queues a Bundle that the matching end callback removes. doTransaction,
 * onTransactionBegin and onTransactionEnd do nothing, so onTransactionBlockEnd stops the timer and
 * then reads a status set only through setLastResult to either close the hardware screen and run
 * the queue or show the connection-lost alert.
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
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class TransactionHandlerHW extends AbstractTransactionHandler {

    private static TransactionHandlerHW instance;

    /**
     * Non-null from onTransactionBlockBegin until cancelTimer; isTimerRunning reports whether it
     * is set.
     */
    private static Timer hardwareTimer;

    private long startTime;

    private Bundle bundle;

    private AppState state = AppState.INSTANCE;

    private AppFlowController controller = AppFlowController.INSTANCE;

    private MainActivity activity;

    /**
     * Seconds: the updater multiplies it by 1000 and compares the result with elapsed
     * milliseconds.
     */
    private int timeout;

    /**
     * Set only by setLastResult, since onTransactionEnd is empty here; null counts as OK in
     * onTransactionBlockEnd.
     */
    private AstStatus lastResult;

    private TransactionHandlerHW(MainActivity activity) {
        this.activity = activity;
    }

    public static boolean isTimerRunning() {
        return hardwareTimer != null;
    }

    /**
     * The engine is not used, and later calls replace the activity with the one passed in.
     */
    public static TransactionHandlerHW getInstance(MainActivity activity, BrowserHost engine) {
        if (instance == null) {
            instance = new TransactionHandlerHW(activity);
        } else {
            instance.activity = activity;
        }
        return instance;
    }

    @Override
    public final void doTransaction(DialogResult result, String signature) {

    }

    @Override
    public final void onTransactionBlockBegin(ProductType product, int timeout) {
        connection = product;
        Logger.logWithException(2, "onTransactionBlockBegin called on class TransactionHandlerHW", null);
        Logger.logWithException(2, "" + timeout, null);

        this.timeout = timeout;

        startTime = System.currentTimeMillis();
        // Each call stores a new Timer in the static field.
        hardwareTimer = new Timer();
        TimerTask progressTask = new TimerTask() {
            @Override
            public void run() {
                // Posted to the UI thread because the task itself runs on the Timer's thread.
                AppUtils.getTopActivity().runOnUiThread(progressUpdater);

            }
        };
        // First run immediately, then every 1000 ms until cancelTimer.
        hardwareTimer.schedule(progressTask, 0, 1000);
    }


    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            try {
                long timeElapsed = System.currentTimeMillis() - startTime;
                // Example: timeout 30 with 29,999 ms elapsed leaves 1 second and progress 29; from
                // 30,000 ms on, ticks change nothing.
                if (timeElapsed < timeout * 1000) {

                    long remainingSeconds = (timeout * 1000 - timeElapsed) / 1000;

                    state.endTime = remainingSeconds;

                    // Unlike the handler for both products, this does not check the top screen's
                    // class: any activity with a progress_bar view gets the countdown.
                    ProgressBar progressBar = (ProgressBar) AppUtils.getTopActivity()
                            .findViewById(R.id.progress_bar);

                    if (progressBar != null) {
                        progressBar.setMax(timeout);

                        String text = String
                                .format(AppUtils.getTopActivity().getString(R.string.dlg_trn_progress_text),
                                        remainingSeconds);

                        AppUtils.setViewText(AppUtils.getTopActivity(), R.id.progress_text, text);
                        progressBar.setProgress(timeout - (int) remainingSeconds);
                    }
                }
            } catch (Exception e) {
                // A failing tick is logged instead of thrown on the UI thread.
                Logger.logWithException(3, "hardware transaction timer failed HW.", e);
            }
        }
    };

    @Override
    public void cancelTimer(ProductType product) {
        Logger.logWithException(1, "remove transaction timer from TransactionHandlerHW", null);

        // The product argument is ignored; because the field is nulled after cancel and purge,
        // repeated calls do nothing.
        if (hardwareTimer != null) {
            hardwareTimer.cancel();
            hardwareTimer.purge();
            hardwareTimer = null;
        }
    }

    @Override
    public void onInfoHardwareTransactionBegin() {
        Logger.logWithException(2, "onInfoHardwareTransactionBegin called on class TransactionHandlerHW", null);
        // Only uiActive is checked here. When deferred, the Bundle is queued without sorting or a
        // notification.
        if (MainActivity.uiActive) {
            state.hardwareDevice = ProductType.MIDENTITY;
            state.confirmationType = ConfirmationType.HARDWARE_CONFIRMATION.getCode();
            activity.openHardwareTransaction();
        } else {
            bundle = new Bundle();
            bundle.putInt("QUEUE_PRIORITY", 1);
            bundle.putInt("QUEUE_TYPE", 2);
            state.savedStates.add(bundle);

        }

    }


    @Override
    public void onInfoHardwareTransactionEnd() {
        Logger.logWithException(2, "onInfoHardwareTransactionEnd called on class TransactionHandlerHW", null);
        // Removes the Bundle from the last deferred begin; if the screen opened directly, nothing
        // new was queued.
        state.savedStates.remove(bundle);
    }

    @Override
    public void setLastResult(AstStatus result) {
        lastResult = result;
    }

    @Override
    public final void onTransactionBegin(ProductType product, String displayData, ConfirmationType type) {
    }

    @Override
    public final void onTransactionEnd(ProductType product, AstStatus statusCode) {
    }

    @Override
    public final void onTransactionBlockEnd(ProductType product) {
        connection = product;
        Logger.logWithException(2, "onTransactionBlockEnd called on class TransactionHandlerHW", null);
        // null is passed because this class keeps a single timer and ignores the product.
        cancelTimer(null);
        if (lastResult == null) {
            lastResult = AstStatus.OK;
        }

        // status ordinal 39 means the connection to the server was lost
        if (lastResult.ordinal() != 39) {
            String className = AppUtils.getTopActivity().getClass().getSimpleName();

            if (className.equals("HardwareEnterPinActivity") || className.equals(
                    "HardwareTransactionActivity")) {

                // After finishing the hardware screen and running the queue, uiActive is set true,
                // so the next onInfoHardwareTransactionBegin opens its screen directly.
                AppUtils.getTopActivity().finish();
                state.activityStack.remove(AppUtils.getTopActivity());
                controller.runQueue();
                MainActivity.uiActive = true;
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
