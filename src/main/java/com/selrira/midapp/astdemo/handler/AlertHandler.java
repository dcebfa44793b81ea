package com.selrira.midapp.astdemo.handler;

import android.content.Context;

import app.bridge.BrowserHost;
import app.bridge.model.ProductType;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;
import com.selrira.midapp.astdemo.util.MessageMarkup;

/**
 * Helper class for alert events send by the SDK.
 *
 */
public class AlertHandler extends DefaultActivationListener {

    /**
     * Private constructor.
     *
     * @param mainActivity the main activity
     */
    private AlertHandler(MainActivity mainActivity) {
        // mainActivity is accepted but not stored.
        super();
    }


    /**
     * Singleton instance.
     */
    private static AlertHandler instance;

    /**
     * Returns the singleton instance. It is lazy initialized.
     *
     * @param mainActivity the main activity
     * @param activator the activator
     * @return the singleton instance.
     */
    public static AlertHandler getInstance(MainActivity mainActivity, BrowserHost activator) {
        // Only the first call creates the instance. The activity and activator arguments have no
        // effect on it.
        if (instance == null) {
            instance = new AlertHandler(mainActivity);
        }
        return instance;
    }


    /**
     * This method is called if an alert is reported. The error text is looked up and
     * shown to the user.
     *
     * @param connectionName The connectionName of the device for which an alert has been sent
     * @param sub The internal subsystem where the error occurs
     * @param error The error code of the alert
     */
    @Override
    public final void onAlert(ProductType connectionName, int sub, int error) {
        this.connection = connectionName;
        Logger.logWithException(1, "onAlert called on class AlertHandler", null);
        Logger.logWithException(1, new StringBuilder()
                .append(connectionName.name()).append(", Subsystem(").append(sub)
                .append("), Error(").append(error).append(")").toString(), null);

        // If there is no top activity, getResources throws inside the try below, and the built
        // fallback text is kept.
        Context ctx = AppUtils.getTopActivity();

        ErrorCode codeEnum = ErrorCode.find(sub, error);
        int messageId = codeEnum.getMessageId();

        // Unknown pairs resolve to ERROR_0_0, whose id is 0. Only an id of exactly 0 is replaced,
        // so the fallback text shows only when the resource lookup fails.
        if (0 == messageId) {
            messageId = R.string.err_internal_error;
        }

        String errorText = new StringBuilder()
                .append("An error occurred, please contact your administrator. (")
                .append(sub).append("-").append(error).append(")")
                .toString();

        try {
            errorText = ctx.getResources().getString(messageId);
        } catch (Exception e) {
            Logger.logWithException(3, "getErrorText", e);
        }

        ProgressDialogs.dismissConnectingDialog();

        try {
            Logger.logWithException(1, "Error: " + errorText, null);
            // The ERROR_0_0 fallback, meaning any pair not in the table, gets a retry alert. Every
            // listed pair goes the other way and clears uiActive.
            if (ErrorCode.find(sub, error).name().equals("ERROR_0_0")) {
                AlertDialogs.showRetryAlert(R.string.empty_string, errorText, error, sub);
            } else {
                try {
                	// A failure here is only logged, and uiActive is still cleared afterwards.
                	MessageMarkup
                            .alertCommand(sub, error, errorText, connectionName)
                            .execute();
                } catch (Exception e) {
                    Logger.logWithException(3, "create alert command failed.", e);
                }
                // With uiActive false, the next onActivationBegin clears the open activation
                // inputs instead of opening a new screen.
                MainActivity.uiActive = false;
            }
        } catch (Exception localException2) {
            Logger.logWithException(3, "on alert failed.", localException2);
        }
    }
}
