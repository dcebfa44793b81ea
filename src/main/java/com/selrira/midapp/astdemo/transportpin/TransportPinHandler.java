package com.selrira.midapp.astdemo.transportpin;

import app.bridge.model.AsnType;
import app.bridge.model.AstStatus;
import app.bridge.model.ConfigKey;
import app.bridge.model.ConfirmationType;
import app.bridge.model.ConnectionState;
import app.bridge.model.InfoContext;
import app.bridge.model.InfoType;
import app.bridge.model.PinEvent;
import app.bridge.model.ProductType;
import app.bridge.model.SecurityError;
import app.bridge.model.Severity;
import app.bridge.model.SmartCardStatus;

import com.selrira.midapp.astdemo.callback.BaseCallback;

import java.util.List;

/**
 * Base class for the handling of transport PIN operations
 */
public abstract class TransportPinHandler extends BaseCallback {

    /**
     * Always answers null, whatever the key. Final, so neither transport PIN handler can supply a
     * configuration value through this callback.
     */
    @Override
    public final Object fetchResult(ConfigKey key) {
        // unused callback
        // empty implementation
        return null;
    }

    /**
     * Called when the user has to enter a PIN, PIN and PUK or only a PUK.
     *
     * @param status The smart card status to determine which kind of password is needed.
     */
    @Override
    public abstract void onTransportPinBegin(SmartCardStatus status);

    /**
     * Final, like every no-op override in this class, so a subclass only has to implement
     * onTransportPinBegin, onTransportPinEnd and doTransportPin and cannot hook any other library
     * event here.
     */
    @Override
    public final void onStart() {
        // unused callback
        // empty implementation
    }

    /**
     * Called with the result of the transport PIN login.
     *
     * @param status The status to decide whether to continue the login or display an error message.
     */
    @Override
    public abstract void onTransportPinEnd(AstStatus status);

    @Override
    public final void onCode(int code) {
        // unused callback
        // empty implementation
    }

    /**
     * All three arguments are ignored, including dialogInfo, so no info dialog is raised during a
     * transport PIN operation.
     */
    @Override
    public final void onInfo(InfoType delegate, InfoContext driver, Object dialogInfo) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onDeviceSelected(ProductType device) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onCodeReceived(ProductType device, int index) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onProgress(ProductType device, int current, int max) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onDeviceEvent(ProductType device, ConnectionState event) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onDeviceStatus(ProductType device, PinEvent pinEvent) {
        // unused callback
        // empty implementation
    }

    /**
     * Login results arrive in onTransportPinEnd for this flow, so the generic login result
     * callbacks do nothing here.
     */
    @Override
    public final void onLoginResult(ProductType device, AstStatus result) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onLoginResultCode(ProductType device, AstStatus result, int code) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onLoginRetry(ProductType device, AstStatus result, int count, int retry) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onLoginEnd(ProductType device, AstStatus result, String login, String device2, int percent, int retry) {
        // unused callback
        // empty implementation
    }

    /**
     * The received bytes are dropped. Nothing here keeps a reference to the array.
     */
    @Override
    public final void onDataReceived(ProductType device, AstStatus result, byte[] data, AsnType asn, int min, int max) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onFieldReceived(ProductType device, String value, ConfirmationType type) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onNamedValue(ProductType device, String name, Severity value) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onLoginBegin(ProductType device, java.util.List<java.lang.String> value) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onBytesReceived(ProductType device, byte[] value) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onResultCode(AstStatus result, int code) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onResultList(AstStatus status, List<String> result) {
        // unused callback
        // empty implementation
    }

    /**
     * Messages and security errors delivered here are discarded and never reach the transport PIN
     * screens through this class.
     */
    @Override
    public final void onMessage(String message, SecurityError error) {
        // unused callback
        // empty implementation
    }

    /**
     * Lifecycle callbacks (start, stop, pause, resume, finish) are ignored. The transport PIN
     * state is driven only by the begin and end callbacks.
     */
    @Override
    public final void onStop() {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onDeviceDetached(ProductType type) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onDeviceEventB(ProductType type, ConnectionState event) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onDeviceIndex(ProductType type, int index) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onLoginFailed(ProductType type, AstStatus status) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onLoginFailedCode(ProductType type, AstStatus status, int index) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onResultListB(AstStatus status, List<String> result) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onAuthStart(ProductType device, AstStatus type) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onAuthResult(AstStatus result) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onFinish() {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onLoginPrepare(ProductType device, AstStatus type) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onLoginAbort(ProductType device, AstStatus type) {
        // unused callback
        // empty implementation
    }

    /**
     * Abort and pause results are not acted on, so an aborted transport PIN login produces no
     * dialog from this class.
     */
    @Override
    public final void onAbortResult(AstStatus result) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onPause() {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onPauseResult(AstStatus result) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onResume() {
        // unused callback
        // empty implementation
    }

    /**
     * Initiates the transport PIN process when the user enters a password.
     *
     * @param password The password, or null
     * @param pin      The transport PIN
     */
    public abstract void doTransportPin(String password, String pin);
}
