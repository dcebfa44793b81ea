package com.selrira.midapp.astdemo.login;

import app.bridge.model.AsnType;
import app.bridge.model.AstStatus;
import app.bridge.model.ClientType;
import app.bridge.model.ConfigKey;
import app.bridge.model.ConfirmationType;
import app.bridge.model.ConnectionState;
import app.bridge.model.DeviceProperty;
import app.bridge.model.PinEvent;
import app.bridge.model.ProductType;
import app.bridge.model.SecurityError;
import app.bridge.model.Severity;
import app.bridge.model.SmartCardStatus;

import com.selrira.midapp.astdemo.callback.BaseCallback;

import java.util.List;

// Ignores every SDK callback except the login begin and end events.
public abstract class LoginHandlerBase extends BaseCallback {

    /**
     * Every other callback is final and empty, so a subclass can react only through onLoginBegin
     * and onLoginEnd. Overriding any other callback will not compile.
     */
    @Override
    public final void onStart() {
    }

    @Override
    public final void onEvent(SmartCardStatus event) {
    }

    @Override
    public final void onInfo(ClientType clientType, DeviceProperty propertyName, Object value) {
    }

    @Override
    public final void onDeviceSelected(ProductType connection) {
    }

    @Override
    public final void onCodeReceived(ProductType connection, int code) {
    }

    @Override
    public final void onProgress(ProductType connection, int value, int max) {
    }

    @Override
    public final void onDeviceEvent(ProductType connection, ConnectionState state) {
    }

    @Override
    public final void onDeviceStatus(ProductType connection, PinEvent event) {
    }

    @Override
    public final void onLoginResult(ProductType connection, AstStatus result) {
    }

    @Override
    public final void onLoginResultCode(ProductType connection, AstStatus result, int code) {
    }

    /**
     * Retry, failure and abort notices are dropped here. Within a subclass, remaining attempts and
     * delay are available only through the onLoginEnd arguments.
     */
    @Override
    public final void onLoginRetry(ProductType connection, AstStatus state, int attacks, int wait) {
    }

    /**
     * Required hook that receives the outcome of a login attempt with its OTP, remaining attempts
     * and delay.
     */
    @Override
    public abstract void onLoginEnd(ProductType connection, AstStatus result, String otp, String userId, int remainingAttempts, int delay);

    @Override
    public final void onDataReceived(ProductType connection, AstStatus state, byte[] message, AsnType type, int param, int result) {
    }

    @Override
    public final void onFieldReceived(ProductType connection, String message, ConfirmationType type) {
    }

    @Override
    public final void onNamedValue(ProductType connection, String name, Severity severity) {
    }

    /**
     * Required hook that receives the connection and the user names offered for it when a login
     * can begin.
     */
    @Override
    public abstract void onLoginBegin(ProductType connection, List<String> userNames);

    @Override
    public final void onBytesReceived(ProductType connection, byte[] message) {
    }

    @Override
    public final void onResultCode(AstStatus state, int code) {
    }

    @Override
    public final void onResultList(AstStatus state, List<String> list) {
    }

    @Override
    public final void onMessage(String msg, SecurityError error) {
    }

    /**
     * Answers null for every key, so this handler never supplies a configuration value.
     */
    @Override
    public final Object fetchResult(ConfigKey key) {
        return null;
    }

    /**
     * This is not an SDK callback but the app's own entry point for starting a login. Each
     * subclass owns the PIN array it is given.
     */
    public abstract void doLogin(char[] pin, String user);

    @Override
    public final void onStop() {
    }

    @Override
    public final void onDeviceDetached(ProductType connection) {
    }

    @Override
    public final void onDeviceIndex(ProductType connection, int index) {
    }

    @Override
    public final void onDeviceEventB(ProductType connection, ConnectionState state) {
    }

    @Override
    public final void onLoginFailed(ProductType connection, AstStatus result) {
    }

    @Override
    public final void onLoginFailedCode(ProductType connection, AstStatus result, int code) {
    }

    @Override
    public final void onResultListB(AstStatus state, List<String> list) {
    }

    @Override
    public final void onAuthStart(ProductType connection, AstStatus state) {
    }

    @Override
    public final void onAuthResult(AstStatus state) {
    }

    @Override
    public final void onFinish() {
    }

    @Override
    public final void onLoginPrepare(ProductType connection, AstStatus state) {
    }

    @Override
    public final void onLoginAbort(ProductType connection, AstStatus result) {
    }

    @Override
    public final void onAbortResult(AstStatus result) {
    }

    @Override
    public final void onPause() {
    }

    @Override
    public final void onPauseResult(AstStatus result) {
    }

    @Override
    public final void onResume() {
    }

    @Override
    public final void onResumeResult(AstStatus result) {
    }
}
