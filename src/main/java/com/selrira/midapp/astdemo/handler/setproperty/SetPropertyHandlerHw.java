/*
 * Runs a set-property round for hardware tokens in three steps: begin, end and confirm.
 * requestSetProperty opens a session. onSetPropertyBegin writes a QR nonce or push token, or opens
 * the hardware naming screen, depending on state.pin. onSetPropertyEnd stores the status, sets the
 * flow step and shows a dialog. onClick acts on that stored status, and its retries always target
 * MIDENTITY. The singleton keeps the protocol from the first getInstance call, while AppState and
 * the inherited connection field carry the state between the calls.
 */
package com.selrira.midapp.astdemo.handler.setproperty;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import app.bridge.BrowserHost;
import app.bridge.model.AsnType;
import app.bridge.model.AstStatus;
import app.bridge.model.AttributeFlags;
import app.bridge.model.OwnerType;
import app.bridge.model.ProductType;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.devicename.HardwareDeviceNameActivity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.gui.main.QrLoginActivity;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes.FlowStep;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

public class SetPropertyHandlerHw extends SetPropertyHandlerBase implements DialogInterface.OnClickListener {
    private static SetPropertyHandlerHw instance;
    private MainActivity activity;
    private BrowserHost protocol;
    private AppState state = AppState.INSTANCE;
    private ConfigHolder config = ConfigHolder.INSTANCE;

    // result of the last set-property round, evaluated when the dialog is confirmed
    private AstStatus lastResult;

    private SetPropertyHandlerHw(MainActivity pActivity, BrowserHost pProtocol) {
        protocol = pProtocol;
        activity = pActivity;
    }

    /**
     * The first call fixes the protocol. Later calls return the same instance with the activity
     * passed in.
     */
    public static SetPropertyHandlerHw getInstance(MainActivity pActivity, BrowserHost pProtocol) {
        if (instance == null) {
            instance = new SetPropertyHandlerHw(pActivity, pProtocol);
        } else {
            // The activity is replaced on every later call, null included.
            instance.activity = pActivity;
        }
        return instance;
    }

    @Override
    public final void requestSetProperty(ProductType product) {

        Logger.logWithException(1, "doSetPropertyRequest", null);

        connection = product;
        // Cleared again in onSetPropertyEnd, whatever the status.
        state.loginInProgress = true;
        protocol.doSetPropertyRequest(product);

    }

    @Override
    public final void onSetPropertyBegin(ProductType productType, AstStatus status) {

        // The product reported by the callback becomes the target of setProperty.
        connection = productType;

        Logger.logWithException(2, "onSetPropertyBegin called on class SetPropertyHandlerHW", null);
        Logger.logWithException(2, status.name(), null);

        // Any exception inside, such as from a null state.pin or an absent activity, is logged at
        // level 3 and swallowed.
        try {

            // state.pin acts as a mode marker: "qrcode", "pushNotification", or anything else for
            // device naming.
            if (state.pin.equals("qrcode")) {

                if (status == AstStatus.OK) {

                    Logger.logWithException(1, "QR-Mode", null);

                    // The scanned nonce travels in state.puk and is written only when the status
                    // is OK.
                    setProperty("KS.qrcodeNonce", state.puk);
                }

            } else if (state.pin.equals("pushNotification") && state.googleServicesAvailable) {

                // Google services are checked before Huawei services, so when both are available the
                // token gets the "GCM:" prefix.
                Logger.logWithException(
                        1,
                        "PN-Mode: GCM:" + state.newPin,
                        null);

                if (status == AstStatus.OK) {
                    setProperty("KS.pushNotificationToken", "GCM:" + state.newPin);
                }

            } else if (state.pin.equals("pushNotification") && state.huaweiServicesAvailable) {

                // Reached only when Google services are unavailable, so the token carries the
                // "HPK:" prefix.
                Logger.logWithException(
                        1,
                        "PN-Mode: HPK:" + state.newPin,
                        null);

                if (status == AstStatus.OK) {
                    setProperty("KS.pushNotificationToken", "HPK:" + state.newPin);
                }

            } else {

                // Also reached for "pushNotification" when neither Google nor Huawei services are
                // available.
                Logger.logWithException(1, "DN-Mode", null);

                // Naming mode writes nothing here; it only enables or opens the naming screen.
                if (status == AstStatus.OK) {

                    // An already open naming screen is reused, and only its init button is
                    // re-enabled.
                    if (AppUtils.findActivityByName("HardwareDeviceNameActivity") != null) {

                        View b = AppUtils.findActivityByName("HardwareDeviceNameActivity")
                                .findViewById(R.id.btn_init_device_name);

                        b.setEnabled(true);

                    } else {

                        // A top WebViewActivity is kept; any other top screen is finished and
                        // dropped from the stack.
                        if (!(AppUtils.getTopActivity().getClass().getSimpleName()
                                        .equals("WebViewActivity"))) {
                            AppUtils.getTopActivity().finish();
                            state.activityStack.remove(AppUtils.getTopActivity());
                        }

                        Intent intent = new Intent(activity, HardwareDeviceNameActivity.class);
                        activity.startActivityForResult(intent, 19);
                    }

                }
            }

        } catch (Exception exception) {

            Logger.logWithException(3, "set property begin failed HW.", exception);

        }

    }

    /**
     * Reads lastResult from the preceding onSetPropertyEnd; only the naming result dialogs use
     * this handler as listener, because the QR and push dialogs use HwConnectionLostListener or
     * the QR retry listener.
     */
    @Override
    public void onClick(DialogInterface dialog, int which){

        // The busy flag is cleared whichever button was pressed; unlisted ordinals do nothing
        // more.
        state.busy = false;

        int ord = lastResult.ordinal();

        switch (ord) {

            // Ordinal 0 switches to offline mode, finishes the top screen and opens the default
            // login page.
            case 0:

                state.offlineMode = true;

                String open_target = AppUtils.getDefaultLoginPage();

                AppUtils.getTopActivity().finish();

                // If the default page matches neither menu string, no new screen opens.
                if (open_target.equals(activity.getString(R.string.menu_message_sign))) {
                    activity.openMessageSign();
                } else if (open_target.equals(activity.getString(R.string.menu_qr_login))) {
                    activity.openQrLogin();
                }
                break;

            // Ordinal 39, reported with the connection-lost message, restarts the app.
            case 39:

                AppFlowController.INSTANCE.restartApp();

                break;

            // The input, length and wrong-name errors resume queued saved states if any exist.
            // Otherwise the retry requests MIDENTITY regardless of connection, so a round that ran
            // for another product is retried on MIDENTITY.
            case 21:
            case 22:
            case 25:

                if (!state.savedStates.isEmpty()) {
                    AppFlowController.INSTANCE.runQueue();
                } else {
                    requestSetProperty(ProductType.MIDENTITY);
                }
                break;
        }
    }

    @Override
    public final void onSetPropertyEnd(ProductType productType, AstStatus status, int id, int flags) {

        connection = productType;

        Logger.logWithException(2, "onSetPropertyEnd called on class SetPropertyHandlerHW", null);
        Logger.logWithException(2, status.name(), null);

        // Kept for onClick, which runs only after the user confirms a dialog shown below.
        lastResult = status;
        state.loginInProgress = false;

        // Dismissed before branching, so the dialog closes even if a branch throws.
        ProgressDialogs.dismissConnectingDialog();

        try {

            if (state.pin.equals("qrcode")) {

                Logger.logWithException(1, "QR-Mode finished", null);

                // Clearing the marker sends the next round into naming mode unless a caller sets
                // it again.
                state.pin = "";

                if (status == AstStatus.NEGATIVE) {

                    // Expects QrLoginActivity to be open; a rejected code lets its listener
                    // restart the preview, and QR statuses other than these three show nothing.
                    AlertDialogs.showAlert(

                            R.string.err_wrong_qr_code,

                            ((QrLoginActivity) AppUtils.findActivityByName("QrLoginActivity"))
                                    .retryPreviewListener,
                            false);

                } else if (status == AstStatus.OK) {

                    ((QrLoginActivity)AppUtils.findActivityByName("QrLoginActivity")).showScannedView();

                } else if (status == AstStatus.NOT_REACHABLE) {

                    // Confirming restarts the app through HwConnectionLostListener instead of
                    // onClick.
                    AlertDialogs.showAlert(

                            R.string.err_ssms_connection_lost,

                            new HwConnectionLostListener(this),
                            false);

                }

            } else if (state.pin.equals("pushNotification")) {

                Logger.logWithException(1, "PN-Mode finished", null);

                state.pin = "";
                // The status is passed on whatever it is; only NOT_REACHABLE adds a dialog.
                AppFlowController.INSTANCE.removeRegistrationId(status);

                if (status == AstStatus.NOT_REACHABLE) {
                    AlertDialogs.showAlert(R.string.err_ssms_connection_lost,
                            new HwConnectionLostListener(this),
                            false);
                }

            } else {

                Logger.logWithException(1, "DN-Mode finished", null);

                if (status.name().equals(AstStatus.OK.name())) {

                    // A successful naming marks the user logged in for every product.
                    state.currentStep = FlowStep.LOGGED_IN;

                    // Push registration is tried after each successful naming when the config
                    // enables it.
                    if (config.usePushNotification) {
                        AppFlowController.INSTANCE.registerPushNotification();
                    }
                    // The accepted name is copied from state.activationCode.
                    state.hardwareDeviceName = state.activationCode;

                    AlertDialogs.showMessageResource(
                            R.string.device_name_changed,
                            this,
                            false);

                } else {

                    // Any failure marks the hardware naming step as failed before the alert.
                    state.currentStep = FlowStep.HARDWARE_DEVICE_NAME_FAILED;

                    // The default covers ordinals not listed; for example, ordinal 21 shows
                    // err_device_name_input, and confirming it starts a new MIDENTITY round.
                    int msgId = R.string.err_wrong_device_name;

                    switch (status.ordinal()) {
                        case 21:
                            msgId = R.string.err_device_name_input;
                            break;
                        case 22:
                            msgId = R.string.err_device_name_length;
                            break;
                        case 25:
                            msgId = R.string.err_wrong_device_name;
                            break;
                        case 39:
                            msgId = R.string.err_ssms_connection_lost;
                            break;
                    }

                    // This handler is the listener, so onClick acts on the same ordinal.
                    AlertDialogs.showAlert(msgId, this, false);

                }
            }

        } catch (Exception exception) {

            Logger.logWithException(3, "set property end failed HW.", exception);

        }
    }

    @Override
    public final void setProperty(String deviceName, String value) {

        Logger.logWithException(1, "doSetProperty", null);

        // Only KS.DeviceName is flagged uniqueToUserFlag; nonces and tokens are sent with no
        // flags.
        int flags = 0;

        if (deviceName.equals("KS.DeviceName")) {
            flags = AttributeFlags.uniqueToUserFlag;
        }

        // Targets the product in connection; getBytes uses the platform default charset, which on
        // Android is UTF-8, matching UTF8STRING.
        protocol.doSetProperty(
                connection,
                deviceName,
                value.getBytes(),
                AsnType.UTF8STRING,
                OwnerType.OWNER_DEVICE,
                10,
                flags);

    }
}
