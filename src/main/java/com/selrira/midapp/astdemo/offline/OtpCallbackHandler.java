/*
 * Receives the offline SDK results for PIN checks and OTP generation and turns them into dialogs
 * and screens. onProvidePinEnd closes the progress dialog and, for failing statuses, builds a
 * message from string resources and posts an OtpStatusRunnable to the UI thread. That runnable's
 * click listener then either re-enables the offline login buttons or restarts the app, depending
 * on the status. With local PIN verification, an OK status asks the simple handler for an OTP
 * right away. onGenerateOtpEnd then shows the code in OtpActivity. All UI work goes through the
 * activity that AppUtils reports as the top one.
 */
package com.selrira.midapp.astdemo.offline;

import android.content.DialogInterface;
import android.content.Intent;

import app.bridge.OfflineListener;
import app.bridge.model.AstStatus;
import app.bridge.model.DialogResult;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.gui.offline.OfflineLoginActivity;
import com.selrira.midapp.astdemo.gui.offline.OtpActivity;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

public class OtpCallbackHandler implements OfflineListener {

    /**
     * The SDK asks for the PIN: the simple handler answers OK with no data, which sends its
     * stored PIN.
     */
    @Override
    public void onProvidePinBegin() {
        Logger.logWithException(2, "onProvidePinBegin", null);
        HandlerRegistry.getInstance().getSimpleHandler().onDialogResult(DialogResult.OK, null);
    }

    /**
     * Every status first closes the connecting dialog. OK without local PIN verification shows
     * nothing further.
     */
    @Override
    public void onProvidePinEnd(AstStatus status, int retriesLeft, int retryDelay) {
        Logger.logWithException(2, "onProvidePinEnd - " + status + " - " + retriesLeft + " - " + retryDelay, null);
        ProgressDialogs.dismissConnectingDialog();

        switch (status) {
            case INVALID_PIN:
                String pinWrongMsg = AppUtils.getTopActivity().getString(R.string.app_not_logged_in)
                        + "\n" + AppUtils.getTopActivity().getString(R.string.err_wrong_pin);
                // Example: retriesLeft 2 appends the retries text followed by " 2". A value of 0
                // or less appends the max-retries text instead.
                if (retriesLeft > 0) {
                    pinWrongMsg += ("\n" + AppUtils.getTopActivity().getString(R.string.err_retries) + " " + retriesLeft);
                } else {
                    pinWrongMsg += ("\n" + AppUtils.getTopActivity().getString(R.string.err_max_retries));
                }
                AppUtils.getTopActivity().runOnUiThread(new OtpStatusRunnable(pinWrongMsg, status));
                break;

            case PIN_BLOCKED:
                String msg3 = AppUtils.getTopActivity().getString(R.string.err_pin_blocked);
                AppUtils.getTopActivity().runOnUiThread(new OtpStatusRunnable(msg3, status));
                break;

            // The message joins the retries count with the wait time. The units come from the two
            // string arrays: index 0 is used for hours, 1 for minutes and 2 for seconds, and the
            // singular form is used when the amount is exactly 1.
            case TEMPORARY_LOCKED:
                String msg4 = AppUtils.getTopActivity().getString(R.string.app_not_logged_in)
                        + "\n" + AppUtils.getTopActivity().getString(R.string.err_retries) + " " + retriesLeft;
                String errRetriesDelay = AppUtils.getTopActivity().getString(R.string.err_retries_delay);

                String[] rdUnitsSingular = AppUtils.getTopActivity().getResources()
                        .getStringArray(R.array.login_retry_delay_singular);
                String[] rdUnitsPlural = AppUtils.getTopActivity().getResources()
                        .getStringArray(R.array.login_retry_delay_plural);

                String delayString;
                Logger.logWithException(1, "Delay : " + retryDelay, null);
                // Example: retryDelay 3725 gives hours 1, minutes 2, seconds 5, written as "1
                // <hour singular> 2 <minute plural> 5 <second plural>". Exactly 3600 is not above
                // 3600, so it falls to the minutes branch as 60 minutes and 0 seconds. Zero parts
                // are still written out.
                if (retryDelay > 3600) { // hours
                    int hours = retryDelay / 3600;
                    // Minutes come from what is left after whole hours, and are 0 when that rest
                    // is under 60. Example: 3630 leaves 30, so minutes are 0 and seconds are 30.
                    int minutes = (retryDelay - (3600 * hours)) >= 60 ? (retryDelay
                            - (3600 * hours)) / 60 : 0;
                    int seconds = retryDelay - (3600 * hours + 60 * minutes);
                    if (hours == 1) {
                        delayString = "" + 1 + " " + rdUnitsSingular[0];
                        if (minutes == 1) {
                            delayString += " " + 1 + " " + rdUnitsSingular[1];
                        } else {
                            delayString += " " + minutes + " " + rdUnitsPlural[1];
                        }
                        if (seconds == 1) {
                            delayString += " " + 1 + " " + rdUnitsSingular[2];
                        } else {
                            delayString += " " + seconds + " " + rdUnitsPlural[2];
                        }
                    } else {
                        delayString = "" + hours + " " + rdUnitsPlural[0];
                        if (minutes == 1) {
                            delayString += " " + 1 + " " + rdUnitsSingular[1];
                        } else {
                            delayString += " " + minutes + " " + rdUnitsPlural[1];
                        }
                        if (seconds == 1) {
                            delayString += " " + 1 + " " + rdUnitsSingular[2];
                        } else {
                            delayString += " " + seconds + " " + rdUnitsPlural[2];
                        }
                    }
                } else if (retryDelay > 60) {
                    // Example: 125 gives 2 minutes and 5 seconds. 61 gives the singular minute and
                    // the singular second.
                    int minutes = retryDelay / 60;
                    if (minutes == 1) {
                        delayString = "" + 1 + " " + rdUnitsSingular[1];
                        int seconds = retryDelay - (60 * minutes);
                        if (seconds == 1) {
                            delayString += " " + 1 + " " + rdUnitsSingular[2];
                        } else {
                            delayString += " " + seconds + " " + rdUnitsPlural[2];
                        }
                    } else {
                        delayString = "" + minutes + " " + rdUnitsPlural[1];
                        int seconds = retryDelay - (60 * minutes);
                        if (seconds == 1) {
                            delayString += " " + 1 + " " + rdUnitsSingular[2];
                        } else {
                            delayString += " " + seconds + " " + rdUnitsPlural[2];
                        }
                    }
                } else {
                    // Delays of 60 or less are written in seconds only, so 60 becomes 60 with the
                    // plural seconds unit.
                    if (retryDelay == 1) {
                        delayString = "" + 1 + " " + rdUnitsSingular[2];
                    } else {
                        delayString = "" + retryDelay + " " + rdUnitsPlural[2];
                    }
                }
                // The resource text holds %t where the formatted delay is placed.
                delayString = errRetriesDelay.replace("%t", delayString);
                msg4 += ("\n" + delayString);
                AppUtils.getTopActivity().runOnUiThread(new OtpStatusRunnable(msg4, status));
                break;

            case OK:
                // request the OTP right away in offline mode
                if (ConfigHolder.INSTANCE.localPinVerification) {
                    HandlerRegistry.getInstance().getSimpleHandler().onData((byte[]) null);
                }
                break;

            // Other statuses show an empty message. The click listener has no case for them, so
            // closing the dialog does nothing more.
            default:
                AppUtils.getTopActivity().runOnUiThread(new OtpStatusRunnable("", status));
                break;
        }
    }

    /**
     * status is only logged, and otp is shown whatever the status is. An open OtpActivity is
     * updated in place; otherwise a new one receives the code in the "OTP" extra.
     */
    @Override
    public void onGenerateOtpEnd(AstStatus status, String otp) {
        Logger.logWithException(2, "onGenerateOtpEnd - " + status, null);
        ProgressDialogs.dismissConnectingDialog();

        // show otp
        if (AppUtils.findActivityByName("OtpActivity") != null) {
            ((OtpActivity) AppUtils.findActivityByName("OtpActivity")).showOtp(otp);
        } else {
            Intent i = new Intent(AppUtils.getTopActivity(), OtpActivity.class);
            i.putExtra("OTP", otp);
            AppUtils.getTopActivity().startActivity(i);
        }
    }

    /**
     * Only logs the result.
     */
    @Override
    public void onGenerateSecureSequenceEnd(AstStatus status, byte[] otp) {
        Logger.logWithException(2, "onGenerateSecureSequenceEnd - " + status + " - " + otp, null);
    }

    /**
     * Only logs the result.
     */
    @Override
    public void onGetReSynchronizationDataEnd(AstStatus status, String code, int counter) {
        Logger.logWithException(2, "onGetReSynchronizationDataEnd - " + status + " - " + code + " - " + counter, null);
    }

    /**
     * Carries the message and status onto the UI thread. There run shows the message with a click
     * listener that acts on the status.
     */
    static class OtpStatusRunnable implements Runnable {
        final String message;
        final AstStatus status;

        OtpStatusRunnable(String message, AstStatus status) {
            this.message = message;
            this.status = status;
        }

        @Override
        public void run() {
            DialogInterface.OnClickListener listener = new OtpDialogClickListener(this);
            AlertDialogs.showMessage(message, listener, false);
        }

        class OtpDialogClickListener implements DialogInterface.OnClickListener {
            final OtpStatusRunnable owner;

            OtpDialogClickListener(OtpStatusRunnable owner) {
                this.owner = owner;
            }

            /**
             * INVALID_PIN and TEMPORARY_LOCKED return control to the offline login screen by
             * clearing busy and re-enabling both buttons. This expects OfflineLoginActivity to be
             * found, since a null result would throw. PIN_BLOCKED restarts the app, and any other
             * status does nothing.
             */
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (owner.status) {

                    case INVALID_PIN:
                    case TEMPORARY_LOCKED:
                        AppState.INSTANCE.busy = false;
                        OfflineLoginActivity o = (OfflineLoginActivity) AppUtils
                                .findActivityByName("OfflineLoginActivity");
                        o.findViewById(R.id.btn_try_again).setEnabled(true);
                        o.findViewById(R.id.btn_continue_offline).setEnabled(true);
                        break;

                    case PIN_BLOCKED:
                        AppFlowController.INSTANCE.restartApp();
                        break;

                }
            }
        }
    }

}
