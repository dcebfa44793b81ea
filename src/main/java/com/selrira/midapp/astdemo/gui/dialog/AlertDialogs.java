/*
 * Builds and shows modal alert dialogs on whichever activity AppUtils reports as topmost, for
 * connection failures, error reports and plain messages. Most entry points set
 * AppState.INSTANCE.busy to true before showing. The connecting-dialog task in ProgressDialogs
 * reads that flag and does not show a pending spinner over an alert. Several methods then call
 * ProgressDialogs.dismissConnectingDialog, which clears busy again and cancels any pending spinner
 * timer. Error dialogs offer try-again (AppFlowController.restartApp) and close-app (closeApp with
 * a UiEvent) choices. showErrorLater stores its arguments in static fields and shows the dialog
 * 500 ms later on the UI thread through showErrorTask, so the dialog uses whatever values those
 * fields hold when it fires.
 */
package com.selrira.midapp.astdemo.gui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.view.ContextThemeWrapper;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes.UiEvent;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

public class AlertDialogs {

    /**
     * String resource for the first line of the delayed error dialog; showErrorLater sets it, and
     * the showAlert overloads taking a msgId overwrite it, so whichever call runs last before
     * showErrorTask fires decides that dialog's text.
     */
    private static int messageResId;
    /**
     * Error code and source, read only by showErrorTask and set only by showErrorLater; a code of
     * 0 leaves the "source-code" line out of the dialog.
     */
    private static int errorCode;
    private static int errorSource;

    /**
     * Extra text placed on the line under the message by showErrorTask; it is also compared with
     * the internal-error string to decide whether the code line is shown.
     */
    private static String detail;

    /**
     * Report number added to the text by showAlert(int, String, OnClickListener, boolean) and
     * showInternalError when nonzero; only showInternalError resets it to 0 after using it.
     */
    public static int reportId = 0;

    /**
     * Shows a dialog that cannot be cancelled, saying the server connection was not established;
     * try-again asks the connection handler to check reachability again, close-app ends the app
     * with MESSAGE_DIALOG_SHOW_CONNECTION_NOT_REACHABLE.
     */
    public static void showConnectionNotReachableDialog() {
        AppState.INSTANCE.busy = true;
        Activity activity = AppUtils.getTopActivity();

        Logger.logWithException(1, activity.getClass().getSimpleName() + " - showConnectionNotReachableDialog", null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        builder.setMessage(activity.getString(R.string.err_ssms_server_not_established));
        builder.setPositiveButton(activity.getString(R.string.try_again),
                                  new OnClickListener() {
                                      public void onClick(DialogInterface dialog, int id) {
                                          HandlerRegistry.getInstance().getConnectionHandler().checkServerReachable();
                                          // busy is cleared only after the new reachability check
                                          // has been started; the dialog itself closes because
                                          // standard alert buttons dismiss it on click.
                                          AppState.INSTANCE.busy = false;
                                      }
                                  });

        builder.setNegativeButton(activity.getString(R.string.close_app),
                                  new OnClickListener() {
                                      public void onClick(DialogInterface dialog, int id) {
                                          AppFlowController.INSTANCE.closeApp(UiEvent.MESSAGE_DIALOG_SHOW_CONNECTION_NOT_REACHABLE);
                                      }
                                  });

        AlertDialog dialog = builder.create();
        // show must come before getButton, because the buttons exist only once the dialog's views
        // are built; the null checks cover a dialog built without that button.
        dialog.show();

        // Make buttons in alert dialog non-focusable
        if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setFocusable(false);
        }
        if (dialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setFocusable(false);
        }
    }

    /**
     * Builds the delayed error dialog from the static fields. The text is the messageResId string,
     * a newline, then detail. When detail equals the internal-error string and errorCode is
     * nonzero, a blank line and the error label with "source-code" follow. For example, source 3
     * and code 42 give the label followed by " 3-42". Try-again restarts the app; close-app closes
     * it with MESSAGE_DIALOG_SHOW_ERROR.
     */
    private static Runnable showErrorTask = new Runnable() {
        public void run() {
            Activity activity = AppUtils.getTopActivity();

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(activity.getString(messageResId));
            builder.setCancelable(false);



            String errorType = "";

            if (!activity.getString(messageResId).equals("")) {
                errorType = activity.getString(messageResId);
            }

            String errorCodeText = "";

            String errorLabel = activity.getString(R.string.msg_error_txt);
            String errorMessage = "";

            if (detail == null || detail.length() == 0 || activity.getString(messageResId).equals("")) {
                errorMessage = errorType + "\n" + detail;
            } else {
                errorMessage = errorType + "\n" + detail;
            }

            // A zero code keeps errorCodeText empty, so the length check below leaves the message
            // without a code line.
            if (errorCode != 0) {
                errorCodeText = errorLabel + " " + errorSource + "-" + errorCode;
            }

            builder.setCancelable(false);

            // only in case of "unexpected error" you see the ecode
            if (activity.getString(R.string.err_internal_error).equals(detail) && errorCodeText.length() != 0) {
                errorMessage = errorMessage + "\n\n" + errorCodeText;
            }

            // This replaces the plain resource text set at the top with the combined text.
            builder.setMessage(errorMessage);
            builder.setPositiveButton(activity.getString(R.string.try_again),
                                      new OnClickListener() {
                                          public void onClick(DialogInterface dialog, int which) {
                                              AppFlowController.INSTANCE.restartApp();
                                          }
                                      });

            builder.setNegativeButton(activity.getString(R.string.close_app),
                                      new OnClickListener() {
                                          public void onClick(DialogInterface dialog, int which) {
                                              AppFlowController.INSTANCE.closeApp(UiEvent.MESSAGE_DIALOG_SHOW_ERROR);
                                          }
                                      });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    };

    /**
     * The task builds views, so it is posted to the UI thread of the activity that is topmost when
     * the timer fires, not when showErrorLater was called.
     */
    protected static void showErrorOnUiThread() {
        Activity activity = AppUtils.getTopActivity();
        activity.runOnUiThread(showErrorTask);
    }

    /**
     * Shows text given directly. The OK button exists only when a listener is passed, so with l
     * null and cancelable false the dialog has no control that lets the user close it.
     */
    public static void showMessage(String title, DialogInterface.OnClickListener l, boolean cancelable) {
        AppState.INSTANCE.busy = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getTopActivity());
        builder.setCancelable(cancelable);
        builder.setMessage(title);
        if (l != null)
            builder.setPositiveButton(AppUtils.getTopActivity().getResources().getString(R.string.ok), l);

        AlertDialog dlg = builder.create();
        dlg.show();

        // Make button in alert dialog non-focusable
        if (dlg.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).setFocusable(false);
        }

        // dismissConnectingDialog also sets busy back to false and cancels a pending spinner, so
        // the true set at the start lasts only until here.
        ProgressDialogs.dismissConnectingDialog();
    }

    public static void showMessageResource(int txtId, DialogInterface.OnClickListener l, boolean cancelable) {
        AppState.INSTANCE.busy = true;
        // Wrapping the top activity in the MidAppProgress style gives this dialog that theme
        // instead of the activity's own.
        ContextThemeWrapper context = new ContextThemeWrapper(AppUtils.getTopActivity(), R.style.MidAppProgress);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(cancelable);
        builder.setMessage("\n" + AppUtils.getTopActivity().getResources().getString(txtId) + "\n");
        // Unlike the other methods, the single button labeled next is always added, even when l is
        // null; with a null listener a click just closes the dialog.
        builder.setPositiveButton(AppUtils.getTopActivity().getResources().getString(R.string.next), l);

        AlertDialog dlg = builder.create();
        dlg.show();

        ProgressDialogs.dismissConnectingDialog();
    }

    /**
     * show dialog with try again and close app
     */
    public static void showRetryAlert(int errNum, String msg, int errSource, int errorCode) {

        AppState.INSTANCE.busy = true;
        Activity activity = AppUtils.getTopActivity();

        // The log shows code then source, e.g. "5-12", matching the order used in the dialog text
        // below.
        Logger.logWithException(1, activity.getClass().getSimpleName() + " - showRetryAlert: " + errorCode + "-" + errSource, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        // msg is optional: null or empty gives just the errNum string, otherwise msg goes on the
        // line below it.
        if (msg != null && !msg.equals("")) {
            msg = activity.getString(errNum) + "\n" + msg;
        } else {
            msg = activity.getString(errNum);
        }

        // The code line is always added here, as errorCode-errSource; e.g. code 5 from source 12
        // gives the error label followed by " 5-12". showErrorTask prints source first instead.
        msg = msg + "\n\n" + activity.getString(R.string.msg_error_txt) + " " + errorCode + "-" + errSource;

        builder.setMessage(msg);
        builder.setPositiveButton(activity.getString(R.string.try_again), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AppFlowController.INSTANCE.restartApp();
            }
        });
        builder.setNegativeButton(activity.getString(R.string.close_app), new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                AppFlowController.INSTANCE.closeApp(UiEvent.MESSAGE_DIALOG_SHOW_RETRY_ERROR);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

        // Make buttons in alert dialog non-focusable
        if (dialog.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setFocusable(false);
        }
        if (dialog.getButton(DialogInterface.BUTTON_NEGATIVE) != null) {
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setFocusable(false);
        }
    }

    /**
     * show dialog with text and ok button
     */
    public static void showAlert(Activity activity, int errNum, String msg, OnClickListener l) {
        AppState.INSTANCE.busy = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);

        // Unlike showRetryAlert, msg is always put on a second line, even when it is empty.
        msg = activity.getString(errNum) + "\n" + msg;

        builder.setMessage(msg);
        if (l != null) {
            builder.setPositiveButton(activity.getString(R.string.ok), l);
        }

        AlertDialog dlg = builder.create();
        dlg.show();

        if (dlg.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).setFocusable(false);
        }
    }

    /**
     * Shows the errNum string above msg, or msg alone when that string is empty; the code and
     * source go only to the log, not into the dialog.
     */
    public static void showAlert(int errNum, String msg, int errSource, int errorCode, OnClickListener l, boolean cancelable) {


        AppState.INSTANCE.busy = true;
        Activity activity = AppUtils.getTopActivity();

        Logger.logWithException(1, activity.getClass().getSimpleName() + " - showAlert: " + errorCode + " - " + errSource, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getTopActivity());
        builder.setCancelable(cancelable);
        if (!activity.getString(errNum).equals("")) {
            if (!msg.equals("")) {
                msg = activity.getString(errNum) + "\n" + msg;
            } else {
                msg = activity.getString(errNum);
            }
        }

        builder.setMessage(msg);
        if (l != null) {
            builder.setPositiveButton(activity.getString(R.string.ok), l);
        }

        AlertDialog dlg = builder.create();
        dlg.show();

        // Make button in alert dialog non-focusable
        if (dlg.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).setFocusable(false);
        }

        ProgressDialogs.dismissConnectingDialog();
    }

    public static void showAlert(int errNum, String msg, OnClickListener l, boolean cancelable) {
        AppState.INSTANCE.busy = true;

        Activity activity = AppUtils.getTopActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(cancelable);
        msg = activity.getString(errNum) + "\n" + msg;
        // reportId is left unchanged here, so it keeps appearing in later dialogs until
        // showInternalError resets it.
        if (reportId != 0) {
            msg = msg + "\nReportId: (" + reportId + ")";
        }
        builder.setMessage(msg);
        if (l != null) {
            builder.setPositiveButton(activity.getString(R.string.ok), l);
        }

        AlertDialog dlg = builder.create();
        dlg.show();

        // Make button in alert dialog non-focusable
        if (dlg.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).setFocusable(false);
        }

        ProgressDialogs.dismissConnectingDialog();
    }

    /**
     * Blocks the calling thread for 500 ms, then shows the internal-error text followed by "(107 -
     * code)". When a report id is set, the text ends with "(107 - code - id)" instead; e.g. code 9
     * and report 4 give "(107 - 9 - 4)".
     */
    public static void showInternalError(int errorCode, OnClickListener l) {
        AppState.INSTANCE.busy = true;
        Activity activity = AppUtils.getTopActivity();

        try {
            // An interrupt ends the wait early; the stack trace is printed and the dialog is still
            // shown.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);

        String msg = "";

        if (reportId == 0) {
            msg = activity.getString(R.string.err_internal_error) + "\n(107 - " + errorCode + ")";
        } else {
            msg = activity.getString(R.string.err_internal_error) + "\n(107 - " + errorCode + " - " + reportId + ")";
            // Resetting here makes each report id appear in one internal-error dialog only.
            reportId = 0;
        }
        builder.setMessage(msg);
        if (l != null) {
            builder.setPositiveButton(activity.getString(R.string.ok), l);
        }

        AlertDialog dlg = builder.create();
        dlg.show();

        // Make button in alert dialog non-focusable
        if (dlg.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).setFocusable(false);
        }

        ProgressDialogs.dismissConnectingDialog();
    }

    /**
     * Shows only the msgId string; errSource and errorCode reach the log but not the dialog.
     */
    public static void showAlert(int msgId, int errSource, int errorCode, OnClickListener l, boolean cancelable) {
        AppState.INSTANCE.busy = true;
        Logger.logWithException(1, AppUtils.getTopActivity().getClass().getSimpleName() + " - showAlert: " + errorCode + " - " + errSource, null);

        messageResId = msgId;
        AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getTopActivity());
        builder.setCancelable(cancelable);
        builder.setMessage(AppUtils.getTopActivity().getResources().getString(msgId));
        if (l != null) {
            builder.setPositiveButton(AppUtils.getTopActivity().getResources().getString(R.string.ok), l);
        }

        AlertDialog dlg = builder.create();
        dlg.show();

        // Make button in alert dialog non-focusable
        if (dlg.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).setFocusable(false);
        }
    }

    /**
     * Same dialog as the overload above, without the log line.
     */
    public static void showAlert(int msgId, OnClickListener l, boolean cancelable) {
        messageResId = msgId;
        AppState.INSTANCE.busy = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getTopActivity());
        builder.setCancelable(cancelable);
        builder.setMessage(AppUtils.getTopActivity().getResources().getString(msgId));
        if (l != null) {
            builder.setPositiveButton(AppUtils.getTopActivity().getResources().getString(R.string.ok), l);
        }

        AlertDialog dlg = builder.create();
        dlg.show();

        // Make button in alert dialog non-focusable
        if (dlg.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).setFocusable(false);
        }
    }

    /**
     * Like the msgId overload with a code, but it logs code 0 and leaves busy unchanged.
     */
    public static void showAlert(int msgId, int errSource, OnClickListener l, boolean cancelable) {
        Logger.logWithException(1, AppUtils.getTopActivity().getClass().getSimpleName() + " - showAlert: " + 0 + " - " + errSource, null);

        messageResId = msgId;
        AlertDialog.Builder builder = new AlertDialog.Builder(AppUtils.getTopActivity());
        builder.setCancelable(cancelable);
        builder.setMessage(AppUtils.getTopActivity().getResources().getString(msgId));
        if (l != null) {
            builder.setPositiveButton(AppUtils.getTopActivity().getResources().getString(R.string.ok), l);
        }

        AlertDialog dlg = builder.create();
        dlg.show();

        // Make button in alert dialog non-focusable
        if (dlg.getButton(DialogInterface.BUTTON_POSITIVE) != null) {
            dlg.getButton(DialogInterface.BUTTON_POSITIVE).setFocusable(false);
        }
    }

    /**
     * Stores the arguments in the static fields, then schedules showErrorOnUiThread 500 ms later
     * on a new Timer's background thread. The Timer is not kept, so this show cannot be cancelled
     * by dismissConnectingDialog.
     */
    public static void showErrorLater(final int messageId, final String detail, final int errorCode, int errorSource)
    {
        messageResId = messageId;
        AlertDialogs.detail = detail;
        AlertDialogs.errorCode = errorCode;
        AlertDialogs.errorSource = errorSource;

        new Timer().schedule(new TimerTask() {
            public void run() {
                showErrorOnUiThread();
            }
        }, 500);
    }
}
