/*
 * Drives offline OTP generation through a BrowserHost, using one shared instance. offlineLogin is
 * the entry point. Its first call stores the user id and calls doSetUserId. onSetUserIdEnd then
 * registers the offline functions with a new OtpCallbackHandler and keeps the returned
 * ResponseCallback in registeredFunctions. onData, onDialogResult and the doGenerateOtp methods
 * forward to that callback, so they must not run before registration. The PIN kept here is what
 * onDialogResult sends when it receives no encrypted PIN.
 */
package com.selrira.midapp.astdemo.offline;

import app.bridge.BrowserHost;
import app.bridge.ResponseCallback;
import app.bridge.model.AstStatus;
import app.bridge.model.DialogResult;

import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.offline.OtpActivity;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

public class OfflineHandler implements ResponseCallback {

    private static OfflineHandler instance;
    /**
     * Read only in onSetUserIdEnd, where a true value makes an OK status replay onData(null) once
     * and then clear the flag.
     */
    private boolean otpPending = false;
    /**
     * Last PIN given to offlineLogin or to a doGenerateOtp method. reset keeps it, so a later
     * offlineLogin with a null pin reuses it.
     */
    private String pin;
    private String userId;
    private OtpCallbackHandler callback;
    /**
     * Callback returned by registerOfflineFunctions. Null means not registered yet or cleared by
     * reset, and every forwarding method dereferences it.
     */
    private ResponseCallback registeredFunctions;
    private BrowserHost functionRegistry;

    private OfflineHandler(BrowserHost functionRegistry) {
        this.functionRegistry = functionRegistry;
    }

    /**
     * Only the first call creates the handler; each call hands it the SDK now in use (a restart
     * makes a new one), and mainActivity is ignored.
     */
    public static OfflineHandler getInstance(MainActivity mainActivity, BrowserHost functionRegistry) {
        if (instance == null) {
            instance = new OfflineHandler(functionRegistry);
        }
        instance.functionRegistry = functionRegistry;
        return instance;
    }

    /**
     * Clears the registration and the user id, so the next offlineLogin starts again with
     * doSetUserId. The pin and otpPending keep their values.
     */
    public void reset() {
        registeredFunctions = null;
        callback = null;
        userId = null;
    }

    /**
     * Registers the offline functions when no registration exists. Once one exists, only an OK
     * status with otpPending set does anything more; any other status is just logged.
     */
    public void onSetUserIdEnd(AstStatus status) {
        Logger.logWithException(2, "onSetUserIdEnd called on class OfflineHandler", null);
        Logger.logWithException(2, "Status - " + status, null);
        if (registeredFunctions == null) {
            callback = new OtpCallbackHandler();
            Logger.logWithException(2, "doRegisterOfflineFunctions", null);
            registeredFunctions = functionRegistry.registerOfflineFunctions(callback);
        } else {
            if (status == AstStatus.OK) {
                if (otpPending) {
                    this.onData(null);
                    otpPending = false;
                }
            }
        }
    }

    /**
     * Each call moves one step forward. With no stored user id it calls doSetUserId. With an id
     * but no registration it registers. Once registered, it either answers the PIN request itself
     * with the stored PIN (local PIN verification) or opens OtpActivity. The userId argument is
     * ignored once an id is stored.
     */
    public void offlineLogin(String userId, String pin) {
        Logger.logWithException(2, "offlineLogin - " + userId, null);

        if (pin != null) {
            this.pin = pin;
        }

        if (this.userId == null) {
            this.userId = userId;
            Logger.logWithException(2, "doSetUserId", null);

            functionRegistry.doSetUserId(userId);
        } else {
            if (registeredFunctions == null) {
                callback = new OtpCallbackHandler();
                Logger.logWithException(2, "doRegisterOfflineFunctions", null);
                registeredFunctions = functionRegistry.registerOfflineFunctions(callback);
            } else {
                if (ConfigHolder.INSTANCE.localPinVerification) {
                    Logger.logWithException(2, "doGenerateOtp", null);
                    // Non-null bytes make onDialogResult forward them unchanged. this.pin must
                    // already be set, or getBytes throws.
                    this.onDialogResult(DialogResult.OK, this.pin.getBytes());
                } else {
                    // open the OTP screen
                    AppFlowController.INSTANCE.startActivityOfClass(AppUtils.getTopActivity(), OtpActivity.class);
                }
            }
        }
    }

    public void registerOfflineFunctions() {
        Logger.logWithException(2, "registerOfflineFunctions", null);
        if (registeredFunctions == null) {
            callback = new OtpCallbackHandler();
            registeredFunctions = functionRegistry.registerOfflineFunctions(callback);
        }
    }

    @Override
    public void onData(byte[] challenge) {
        Logger.logWithException(2, "doGenerateOtp - " + challenge, null);
        registeredFunctions.onData(challenge);
    }

    /**
     * Stores the PIN and asks for an OTP with no challenge. A later onDialogResult with null data
     * sends this stored PIN.
     */
    public void doGenerateOtpWithPin(String pin) {
        Logger.logWithException(2, "doGenerateOtpWithPin", null);
        this.pin = pin;
        registeredFunctions.onData(null);
    }

    public void doGenerateOtpWithPinAndChallenge(String pin, String challenge) {
        Logger.logWithException(2, "doGenerateOtpWithPinAndChallenge - " + challenge, null);
        this.pin = pin;
        // challenge must be non-null. Its bytes use the platform default charset.
        registeredFunctions.onData(challenge.getBytes());
    }

    @Override
    public void onDialogResult(DialogResult dialogResult, byte[] encryptedPin) {
        Logger.logWithException(2, "doProvidePin", null);
        // When the caller gives no data, the stored PIN is sent, encoded with the default charset.
        if (encryptedPin == null) {
            Logger.logWithException(1, "PIN - <hidden>", null);
            registeredFunctions.onDialogResult(dialogResult, pin.getBytes());
        } else {
            registeredFunctions.onDialogResult(dialogResult, encryptedPin);
        }
    }

}
