/*
 * Drives one set-property round for either a virtual or a hardware device through a single shared
 * handler. requestSetProperty records the product, flags a login in progress and asks the protocol
 * for a session. onSetPropertyBegin then picks a mode from state.pin (QR nonce, push token or
 * device name) and either calls setProperty or opens a device-name screen. onSetPropertyEnd stores
 * the status, clears the progress flag and shows a dialog. When this handler is that dialog's
 * listener, onClick acts on the stored status by retrying, restarting or leaving the flow.
 * AppState and the inherited connection field carry the shared state between these steps.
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
import com.selrira.midapp.astdemo.gui.devicename.DeviceNameActivity;
import com.selrira.midapp.astdemo.gui.devicename.HardwareDeviceNameActivity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.gui.main.QrLoginActivity;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes.FlowStep;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

public class SetPropertyHandlerBoth extends SetPropertyHandlerBase implements DialogInterface.OnClickListener {

    /**
     * The one shared handler; it is created on the first getInstance call and never cleared here.
     */
    private static SetPropertyHandlerBoth instance;
    private MainActivity activity;
    /**
     * Bridge used both for the session request and for the property write; it is fixed when the
     * instance is created.
     */
    private BrowserHost protocol;

    private AppState state = AppState.INSTANCE;

    private ConfigHolder config = ConfigHolder.INSTANCE;

    // result of the last set-property round, evaluated when the dialog is confirmed
    private AstStatus lastResult;

    private SetPropertyHandlerBoth(MainActivity pActivity, BrowserHost pProtocol) {
        protocol = pProtocol;
        activity = pActivity;
    }

    /**
     * The first call fixes activity and protocol. Later calls return the same instance, keep the
     * protocol and replace the stored activity with a non-null one passed in.
     */
    public static SetPropertyHandlerBoth getInstance(MainActivity pActivity, BrowserHost pProtocol) {
        if (instance == null) {
            instance = new SetPropertyHandlerBoth(pActivity, pProtocol);
        } else if (pActivity != null) {
            instance.activity = pActivity;
        }
        return instance;
    }

    @Override
    public final void requestSetProperty(ProductType product) {

        Logger.logWithException(1, "doSetPropertyRequest", null);

        // Remembered so that setProperty and the retry in onClick address the same product.
        connection = product;

        // Cleared again in onSetPropertyEnd for every status.
        state.loginInProgress = true;

        protocol.doSetPropertyRequest(product);

    }

    @Override
    public final void onSetPropertyBegin(ProductType productType, AstStatus status) {

        // The product reported by the callback overrides the one recorded by requestSetProperty,
        // so setProperty writes to that product.
        connection = productType;

        Logger.logWithException(
                2,
                new StringBuilder("onSetPropertyBegin called on class SetPropertyHandlerBoth")
                        .append(productType.name())
                        .append(", ")
                        .append(status.name())
                        .toString(),
                null);

        // Any exception raised inside, such as from a null state.pin or an absent activity, is
        // logged at level 3 and swallowed.
        try {

            // state.pin doubles as a mode marker here: "qrcode" and "pushNotification" select
            // those flows, and any other value means device naming.
            if (state.pin.equals("qrcode")) {

                if (status == AstStatus.OK) {

                    Logger.logWithException(1, "QR-Mode", null);

                    // In QR mode the scanned nonce travels in state.puk and is written as
                    // KS.qrcodeNonce; nothing is written unless the status is OK.
                    setProperty("KS.qrcodeNonce", state.puk);

                }
            } else if (state.pin.equals("pushNotification") && state.googleServicesAvailable) {

                // Google services are checked before Huawei services, so when both are available the
                // token gets the "GCM:" prefix. For example, newPin "abc" sends "GCM:abc".
                Logger.logWithException(1, "PN-Mode: GCM:" + state.newPin, null);

                if (status == AstStatus.OK) {
                    setProperty("KS.pushNotificationToken", "GCM:" + state.newPin);
                }

            } else if (state.pin.equals("pushNotification") && state.huaweiServicesAvailable) {

                // Reached only when Google services are unavailable, so the token gets the "HPK:"
                // prefix, for example "HPK:abc".
                Logger.logWithException(1, "PN-Mode: HPK:" + state.newPin, null);

                if (status == AstStatus.OK) {
                    setProperty("KS.pushNotificationToken", "HPK:" + state.newPin);
                }
            } else {

                // Also reached for "pushNotification" when neither Google nor Huawei services are
                // available.
                Logger.logWithException(1, "DN-Mode", null);

                // Device-name mode writes nothing here; it only enables or opens the naming
                // screen.
                if (status == AstStatus.OK) {

                    if (connection == ProductType.VIRTUALDEVICE) {
                        // If the naming screen is already open, only its init button is re-enabled
                        // instead of starting a second copy.
                        if (AppUtils.findActivityByName("DeviceNameActivity") != null) {

                            View b = AppUtils.findActivityByName("DeviceNameActivity")
                                    .findViewById(R.id.btn_init_device_name);

                            b.setEnabled(true);

                        } else {

                            // A top WebViewActivity is kept; any other top screen is finished and
                            // dropped from the activity stack before the naming screen starts.
                            if (!(AppUtils.getTopActivity().getClass().getSimpleName()
                                    .equals("WebViewActivity"))) {
                                AppUtils.getTopActivity().finish();
                                state.activityStack.remove(AppUtils.getTopActivity());
                            }

                            Intent intent = new Intent(activity, DeviceNameActivity.class);
                            activity.startActivityForResult(intent, 19);
                        }

                    } else {

                        // Any product other than VIRTUALDEVICE gets the hardware naming screen,
                        // under the same reuse and top-screen rules.
                        if (AppUtils.findActivityByName("HardwareDeviceNameActivity") != null) {

                            View b = AppUtils.findActivityByName("HardwareDeviceNameActivity")
                                    .findViewById(R.id.btn_init_device_name);

                            b.setEnabled(true);

                        } else {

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
            }

        } catch (Exception exception) {

            Logger.logWithException(3, "set property begin failed BOTH.", exception);

        }
    }

    /**
     * Reads lastResult from the preceding onSetPropertyEnd, so that method must have run first.
     * Only the device-name result dialogs use this handler as listener, because the QR and push
     * dialogs use other listeners.
     */
    @Override
    public void onClick(DialogInterface dialog, int which){

        // The busy flag is cleared whichever button was pressed; the which value is ignored.
        state.busy = false;

        int ord = lastResult.ordinal();

        // Ordinals not listed only clear the busy flag.
        switch (ord) {

            // Ordinal 0 switches to offline mode and leaves the naming flow: virtual devices go to
            // the default login page, and other products unwind the activity stack.
            case 0:

                state.offlineMode = true;

                if (connection == ProductType.VIRTUALDEVICE) {

                    String open_target = AppUtils.getDefaultLoginPage();

                    // The top screen is finished first; if the default page matches neither menu
                    // string, no new screen opens.
                    AppUtils.getTopActivity().finish();

                    if (open_target.equals(activity.getString(R.string.menu_message_sign))) {
                        activity.openMessageSign();
                    } else if (open_target.equals(activity.getString(R.string.menu_qr_login))) {
                        activity.openQrLogin();
                    }

                } else {

                    // close activities from the top until a web view or message sign screen is reached
                    for (int index = state.activityStack.size() - 1; index > 0; index--) {

                        // The loop walks down from the top and stops before index 0, so the bottom
                        // entry is never finished. For example, with a stack of Main, WebView, A
                        // and B, it finishes B, then A, and stops at WebView.
                        boolean flag = false;

                        if (state.activityStack.get(index).getClass().getSimpleName().equals("WebViewActivity") ||
                                state.activityStack.get(index).getClass().getSimpleName().equals("MessageSignActivity") ||
                                state.activityStack.get(index).getClass().getSimpleName().equals("WebViewActivity")
                        ) {
                            flag = true;
                        }

                        if (!flag) {
                            state.activityStack.get(index).finish();
                            // Removing the entry at index does not disturb the walk, because the
                            // next step reads index - 1, which the removal leaves in place.
                            AppUtils.removeActivity(state.activityStack.get(index));
                        } else {
                            break;
                        }
                    }
                }
                break;

            // Ordinal 39, the status onSetPropertyEnd reports with the connection-lost message,
            // restarts the app.
            case 39:

                AppFlowController.INSTANCE.restartApp();
                break;

            // Ordinals 21, 22 and 25 get the input, length and wrong-name messages in
            // onSetPropertyEnd. Confirming resumes queued saved states if there are any, and
            // otherwise starts a new round for the same product.
            case 21:
            case 22:
            case 25:

                if (!state.savedStates.isEmpty()) {
                    AppFlowController.INSTANCE.runQueue();
                } else {
                    requestSetProperty(connection);
                }
                break;
        }
    }

    @Override
    public final void onSetPropertyEnd(ProductType producttype, AstStatus astStatus, int id, int flags) {

        connection = producttype;

        Logger.logWithException(
                2,
                new StringBuilder(
                        "onSetPropertyEnd called on class SetPropertyHandlerBoth")
                        .append(producttype.name())
                        .append(", ")
                        .append(astStatus.name())
                        .toString(),
                null);

        // Saved for onClick, which runs only after the user confirms a dialog shown below.
        lastResult = astStatus;
        // Ends the progress flag set in requestSetProperty, whatever the status.
        state.loginInProgress = false;

        // The connecting dialog is dismissed before branching, so it closes even if a branch
        // throws.
        ProgressDialogs.dismissConnectingDialog();

        try {

            if (state.pin.equals("qrcode")) {

                Logger.logWithException(1, "QR-Mode finishe", null);

                // Resetting pin means the next round falls into device-name mode unless a caller
                // sets the marker again.
                state.pin = "";

                if (astStatus == AstStatus.NEGATIVE) {

                    // A rejected code hands retry to QrLoginActivity's listener; this expects that
                    // activity to be open, otherwise the exception is logged below. In QR mode,
                    // statuses other than these three show nothing.
                    AlertDialogs.showAlert(

                            R.string.err_wrong_qr_code,

                            ((QrLoginActivity) AppUtils.findActivityByName("QrLoginActivity"))
                                    .retryPreviewListener,
                            false);

                } else if (astStatus == AstStatus.OK) {

                    ((QrLoginActivity)AppUtils.findActivityByName("QrLoginActivity")).showScannedView();

                } else if (astStatus == AstStatus.NOT_REACHABLE) {

                    // Confirming this dialog restarts the app through BothConnectionLostListener,
                    // not through onClick.
                    AlertDialogs.showAlert(

                            R.string.err_ssms_connection_lost,

                            new BothConnectionLostListener(this),
                            false);

                }

            } else if (state.pin.equals("pushNotification")) {

                Logger.logWithException(1, "PN-Mode finished", null);

                state.pin = "";
                // The status is passed on whatever it is; only NOT_REACHABLE adds a dialog.
                AppFlowController.INSTANCE.removeRegistrationId(astStatus);

                if (astStatus == AstStatus.NOT_REACHABLE) {
                    AlertDialogs.showAlert(

                            R.string.err_ssms_connection_lost,

                            new BothConnectionLostListener(this),
                            false);
                }

            } else {

                Logger.logWithException(1, "DN-Mode finished", null);

                // Comparing names gives the same result as comparing the enum constants.
                if (astStatus.name().equals(AstStatus.OK.name())) {

                    if (producttype == ProductType.VIRTUALDEVICE) {

                        // Push registration here happens only for virtual devices, after a
                        // successful naming.
                        if (config.usePushNotification) {
                            AppFlowController.INSTANCE.registerPushNotification();
                        }
                        // The accepted name is copied from state.activationCode into the name
                        // field for the product.
                        state.softwareName = state.activationCode;

                    } else {

                        state.hardwareDeviceName = state.activationCode;

                    }

                    // Confirming calls onClick, with lastResult holding this status.
                    AlertDialogs.showMessageResource(
                            R.string.device_name_changed,
                            this,
                            false);

                } else {

                    if (producttype == ProductType.VIRTUALDEVICE) {
                        state.currentStep = FlowStep.DEVICE_NAME_FAILED;
                    } else {
                        state.currentStep = FlowStep.HARDWARE_DEVICE_NAME_FAILED;
                    }

                    // The default covers ordinals not listed, so every failure shows an alert. For
                    // example, ordinal 22 shows err_device_name_length, and confirming it starts a
                    // new round.
                    int msgId = R.string.err_wrong_device_name;

                    switch (astStatus.ordinal()) {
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

                    // This handler is the listener, so onClick retries, restarts or does nothing
                    // according to the same ordinal.
                    AlertDialogs.showAlert(msgId, this, false);
                }
            }

        } catch (Exception exception) {

            Logger.logWithException(3, "set property end failed BOTH.", exception);

        }
    }

    @Override
    public final void setProperty(String deviceName, String value) {

        Logger.logWithException(1, "doSetProperty", null);

        // Only KS.DeviceName carries uniqueToUserFlag; nonces and push tokens are sent with no
        // flags.
        int flags = 0;

        if (deviceName.equals("KS.DeviceName")) {
            flags = AttributeFlags.uniqueToUserFlag;
        }

        // Writes to the product held in connection, as last set by requestSetProperty or a
        // callback. The value is encoded with the platform default charset, which on Android is
        // UTF-8, matching the UTF8STRING type.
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
