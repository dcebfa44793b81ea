/*
 * Handles a blocked software PIN. execute cancels the VIRTUALDEVICE transaction timer and shows
 * the custom message with this object as listener. On click, the PIN field of the top activity is
 * cleared, and then either the whole app or only the SDK is restarted.
 */
package com.selrira.midapp.astdemo.gui.errors;

import android.content.DialogInterface;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;
import app.bridge.model.ProductType;

public class SoftwarePinBlockedError extends ErrorCommand {

    public SoftwarePinBlockedError(int subCode, int errorCode, String message) {
        params = new ErrorParams(subCode, errorCode, message);
    }

    /**
     * execute is final, so subclasses cannot change the cancel-then-alert order.
     */
    @Override
    public final void execute() {
        Logger.logWithException(2, "Error Command: SoftwarePinBlocked", null);
        HandlerRegistry.getInstance().getTransactionHandler().cancelTimer(ProductType.VIRTUALDEVICE);
        AlertDialogs.showAlert(R.string.empty_string, params.getMessage(), params.getSubCode(), params.getCode(), this, false);
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        AppUtils.setViewText(AppUtils.getTopActivity(), R.id.pin, "");
        if (config.certificatePolicy == CertificatePolicy.hardware) {
            hardware.restartApp();
        } else {
            // Under other policies a full restart is chosen when any of the web view, message
            // signing, QR login or reactivation screens is open. Otherwise only the SDK is
            // restarted.
            if (AppUtils.findActivityByName("WebViewActivity") != null || AppUtils.findActivityByName("MessageSignActivity") != null || AppUtils.findActivityByName("QrLoginActivity") != null || AppUtils.findActivityByName("ReactivateActivity") != null) {
                hardware.restartApp();
            } else {
                hardware.restartSdk();
            }
        }
    }
}
