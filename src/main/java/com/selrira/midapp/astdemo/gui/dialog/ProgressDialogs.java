/*
 * Manages two spinner dialogs held in AppState: a delayed connecting dialog and an immediate wait
 * dialog. Each showConnectingDialog overload stores its settings in the static fields, then
 * scheduleConnecting starts a Timer whose task posts showConnectingTask to the stored activity's
 * UI thread after the delay. dismissConnectingDialog cancels that timer, dismisses any shown
 * connecting dialog and clears busy. Dismissing before the delay therefore keeps the spinner from
 * appearing at all. The wait dialog is shown at once by showWaitingDialog, which skips creation
 * while one is already showing, and closed by dismissWaitingDialog.
 */
package com.selrira.midapp.astdemo.gui.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class ProgressDialogs {

    /**
     * Activity the connecting dialog is built on and whose UI thread runs showConnectingTask;
     * every showConnectingDialog overload sets it.
     */
    private static Activity activity;

    /**
     * String resource for the message, used only while message is null.
     */
    private static int messageResId = 0;

    /**
     * Label of the negative button, read as a string resource when the dialog is built.
     */
    private static int cancelButtonResId = 0;

    /**
     * Used as the negative button's listener on a tap and also called with a null dialog and
     * BUTTON_NEGATIVE when the dialog is cancelled, so callers handle both through one path.
     */
    private static DialogInterface.OnClickListener cancelListener = null;

    private static boolean cancelable = false;

    /**
     * Text that overrides messageResId when non-null; the resource overloads reset it, and
     * dismissConnectingDialog clears it when a dialog was present.
     */
    private static String message = null;

    private static Runnable showConnectingTask = new Runnable() {
        public void run() {
            Logger.logWithException(1, AppState.INSTANCE.logPrefix + "showConnectingDlg on Activity: "
                    + activity.getClass().getSimpleName(), null);
            try {

                if (activity != null) {
                    AppState.INSTANCE.progressDialog = new ProgressDialog(activity, R.style.MidAppProgress);
                }

                if (message == null) {
                    AppState.INSTANCE.progressDialog.setMessage(activity.getResources().getString(messageResId));
                } else {
                    AppState.INSTANCE.progressDialog.setMessage(message);
                }

                AppState.INSTANCE.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                AppState.INSTANCE.progressDialog.setCancelable(cancelable);
                AppState.INSTANCE.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Logger.logWithException(1, AppState.INSTANCE.logPrefix + "progress dialog cancelled", null);
                        cancelListener.onClick(null, DialogInterface.BUTTON_NEGATIVE);
                    }
                });

                // The negative button is always added, labeled from cancelButtonResId.
                AppState.INSTANCE.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                                           activity.getResources().getString(cancelButtonResId),
                                                           cancelListener);

                // busy is set when an alert was shown during the delay. In that case the dialog is
                // not shown, and dismissConnectingDialog clears the timer, the dialog reference
                // and busy.
                // Nor is it shown once dismissed after the timer fired: the timer is gone then.
                if (! AppState.INSTANCE.busy && AppState.INSTANCE.timer != null) {
                    AppState.INSTANCE.progressDialog.show();
                }
                else
                {
                    dismissConnectingDialog();
                }
            } catch (Exception e) {
                // Any failure while building or showing is logged and swallowed, so the timer
                // thread and caller never see it.
                Logger.logWithException(3, "connecting dialog failed.", e);
            }
        }
    };

    /**
     * Each step checks for null, so this works whether a dialog is showing, only scheduled, or
     * absent. busy is cleared first, so the alert methods that call this after showing their
     * dialog leave busy false.
     */
    public static void dismissConnectingDialog() {
        try {
            AppState.INSTANCE.busy = false;
            if (AppState.INSTANCE.progressDialog != null) {
                AppState.INSTANCE.progressDialog.dismiss();
                AppState.INSTANCE.progressDialog = null;
                message = null;
            }
            if (AppState.INSTANCE.timer != null) {
                AppState.INSTANCE.timer.cancel();
                AppState.INSTANCE.timer = null;
            }
        } catch (Exception e) {
            Logger.logWithException(3, "can't close connecting dialog", null);
        }
    }

    /**
     * Dismisses the wait dialog and drops the reference, so the next showWaitingDialog builds a
     * fresh one; failures are logged.
     */
    public static void dismissWaitingDialog() {
        try {
            if (AppState.INSTANCE.waitDialog != null) {
                AppState.INSTANCE.waitDialog.dismiss();
                AppState.INSTANCE.waitDialog = null;
            }
            if (AppState.INSTANCE.waitDialog != null) {
                AppState.INSTANCE.waitDialog.cancel();
                AppState.INSTANCE.waitDialog = null;
            }
        } catch (Exception e) {
            Logger.logWithException(3, "can't close waiting dialog", null);
        }
    }

    /**
     * Shows a please-wait spinner that cannot be cancelled, on the top activity. A stored dialog
     * that is no longer showing is replaced, not reused.
     */
    public static void showWaitingDialog() {
        try {
            if (AppState.INSTANCE.waitDialog != null && AppState.INSTANCE.waitDialog.isShowing()) {
                Logger.logWithException(3, "Waiting dialog is already shown.", null);
            } else {
                Logger.logWithException(1, "show Waiting Dialog on: " + AppUtils.getTopActivity().getClass().getSimpleName(), null);

                AppState.INSTANCE.waitDialog = new ProgressDialog(AppUtils.getTopActivity(), R.style.MidAppProgress);

                AppState.INSTANCE.waitDialog.setMessage(AppUtils.getTopActivity().getString(R.string.please_wait));

                AppState.INSTANCE.waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                AppState.INSTANCE.waitDialog.setCancelable(false);

                AppState.INSTANCE.waitDialog.show();
            }
        } catch (Exception e) {
            Logger.logWithException(3, "Waiting Dialog failed.", null);
        }
    }

    /**
     * Runs on the Timer thread; posting is needed because Android lets dialog views be touched
     * only on the UI thread.
     */
    protected static void showConnectingOnUiThread() {
        activity.runOnUiThread(showConnectingTask);
    }

    /**
     * Schedule the connecting progress dialog on the top activity
     */
    public static void showConnectingDialog(final int titleId, final int cancelButtonResId,
                                            final DialogInterface.OnClickListener cancelListener,
                                            final boolean cancelable,
                                            final int waitingTimeMs)
    {
        // The top activity is captured now, at scheduling time, not when the timer fires.
        activity = AppUtils.getTopActivity();
        messageResId = titleId;
        message = null;
        ProgressDialogs.cancelListener = cancelListener;
        ProgressDialogs.cancelable = cancelable;
        ProgressDialogs.cancelButtonResId = cancelButtonResId;

        scheduleConnecting(waitingTimeMs);
    }

    /**
     * Schedule the connecting progress dialog on the given activity
     */
    public static void showConnectingDialog(final Activity activity, final int titleId, final int cancelButtonResId, final DialogInterface.OnClickListener cancelListener,
                                            final boolean cancelable, final int waitingTimeMs) {
        // Uses the caller's activity rather than the top one.
        ProgressDialogs.activity = activity;
        messageResId = titleId;
        message = null;
        ProgressDialogs.cancelListener = cancelListener;
        ProgressDialogs.cancelable = cancelable;
        ProgressDialogs.cancelButtonResId = cancelButtonResId;

        scheduleConnecting(waitingTimeMs);
    }

    /**
     * Schedule the connecting progress dialog with a text message on the top activity
     */
    public static void showConnectingDialog(final String message, final int cancelButtonResId, final DialogInterface.OnClickListener cancelListener,
                                            final boolean cancelable, final int waitingTimeMs)
    {
        activity = AppUtils.getTopActivity();
        // messageResId is left unchanged; it is ignored while message is non-null.
        ProgressDialogs.message = message;
        ProgressDialogs.cancelListener = cancelListener;
        ProgressDialogs.cancelable = cancelable;
        ProgressDialogs.cancelButtonResId = cancelButtonResId;

        scheduleConnecting(waitingTimeMs);
    }

    /**
     * Shows the connecting dialog after waitingTimeMs, cancelling a show scheduled earlier. The
     * timer is kept in AppState so that dismissConnectingDialog can stop the show before
     * waitingTimeMs passes: the dialog appears only if the work outlasts the delay. For example,
     * with 500 it shows after half a second unless dismissed first.
     */
    private static void scheduleConnecting(final int waitingTimeMs) {
        if (AppState.INSTANCE.timer != null) {
            AppState.INSTANCE.timer.cancel();
        }
        AppState.INSTANCE.timer = new Timer();

        TimerTask tm = new TimerTask() {
            public void run() {
                showConnectingOnUiThread();
            }
        };

        // A waitingTimeMs of 0 runs the task as soon as the timer thread starts; a negative value
        // makes Timer.schedule throw IllegalArgumentException.
        AppState.INSTANCE.timer.schedule(tm, waitingTimeMs);
    }

    /**
     * Same as showWaitingDialog() but shows the caller's text instead of the please-wait string.
     */
    public static void showWaitingDialog(String message) {
        try {
            if (AppState.INSTANCE.waitDialog != null && AppState.INSTANCE.waitDialog.isShowing()) {
                Logger.logWithException(3, "Waiting dialog is already shown.", null);
            } else {
                Logger.logWithException(1, "show Waiting Dialog on: " + AppUtils.getTopActivity().getClass().getSimpleName(), null);

                AppState.INSTANCE.waitDialog = new ProgressDialog(AppUtils.getTopActivity(), R.style.MidAppProgress);
                AppState.INSTANCE.waitDialog.setMessage(message);
                AppState.INSTANCE.waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                AppState.INSTANCE.waitDialog.setCancelable(false);

                AppState.INSTANCE.waitDialog.show();
            }
        } catch (Exception e) {
            Logger.logWithException(3, "Waiting Dialog failed.", null);
        }
    }
}
