/*
 * Turns the SDK callback base into a login-only handler: every override other than the two login
 * events is final, with an empty body or a null return, so subclasses cannot react to those
 * events. Subclasses must implement onLoginBegin, onLoginEnd and doLogin, the last being a request
 * rather than an event. In the subclass shown, doLogin passes the PIN to the SDK and the outcome
 * comes back through onLoginEnd.
 */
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
     * Final, like the other empty overrides here, so a subclass cannot hook PIN unblock or any
     * other non-login event; the call just returns.
     */
    @Override
    public final void onPinUnblockBegin() {
    }

    @Override
    public final void onTransportPinBegin(SmartCardStatus event) {
    }

    @Override
    public final void onInformationAvailable(ClientType clientType, DeviceProperty propertyName, Object value) {
    }

    @Override
    public final void onActivationBegin(ProductType connection) {
    }

    @Override
    public final void onReport(ProductType connection, int code) {
    }

    @Override
    public final void onAlert(ProductType connection, int value, int max) {
    }

    @Override
    public final void onServerConnection(ProductType connection, ConnectionState state) {
    }

    @Override
    public final void onPinRequiredBegin(ProductType connection, PinEvent event) {
    }

    @Override
    public final void onPinChangeBegin(ProductType connection, AstStatus result) {
    }

    @Override
    public final void onPinChangeEnd(ProductType connection, AstStatus result, int code) {
    }

    @Override
    public final void onSetPropertyEnd(ProductType connection, AstStatus state, int attacks, int wait) {
    }

    /**
     * Left abstract: the subclass gets the status, a one-time password, the user id, the remaining
     * PIN attempts and a delay, and must choose between continuing and showing an error.
     */
    @Override
    public abstract void onLoginEnd(ProductType connection, AstStatus result, String otp, String userId, int remainingAttempts, int delay);

    @Override
    public final void onGetPropertyEnd(ProductType connection, AstStatus state, byte[] message, AsnType type, int param, int result) {
    }

    @Override
    public final void onTransactionBegin(ProductType connection, String message, ConfirmationType type) {
    }

    @Override
    public final void onDisplayMessage(ProductType connection, String name, Severity severity) {
    }

    /**
     * Left abstract; the subclass shown checks userNames for null and emptiness before reading
     * from it.
     */
    @Override
    public abstract void onLoginBegin(ProductType connection, List<String> userNames);

    @Override
    public final void onCertificateDataAvailable(ProductType connection, byte[] message) {
    }

    @Override
    public final void onPinUnblockEnd(AstStatus state, int code) {
    }

    @Override
    public final void onDeactivateEnd(AstStatus state, List<String> list) {
    }

    @Override
    public final void onUrlBlocked(String msg, SecurityError error) {
    }

    /**
     * Final so no subclass can supply configuration; callers get null for every key.
     */
    @Override
    public final Object getAppConfigParameter(ConfigKey key) {
        return null;
    }

    /**
     * Not an SDK override but the request side of a login: it takes the PIN as a char array plus
     * the user name. The subclass shown keeps a copy of the PIN for later steps and then forwards
     * both to the SDK.
     */
    public abstract void doLogin(char[] pin, String user);

    @Override
    public final void onBusyBegin() {
    }

    @Override
    public final void onTransactionBlockEnd(ProductType connection) {
    }

    @Override
    public final void onTransactionBlockBegin(ProductType connection, int index) {
    }

    /**
     * Device connection changes are dropped here too, so a login handler learns the device type
     * only from the login callbacks.
     */
    @Override
    public final void onDeviceConnection(ProductType connection, ConnectionState state) {
    }

    @Override
    public final void onActivationEnd(ProductType connection, AstStatus result) {
    }

    @Override
    public final void onPinRequiredEnd(ProductType connection, AstStatus result, int code) {
    }

    @Override
    public final void onDetectHwDevicesEnd(AstStatus state, List<String> list) {
    }

    @Override
    public final void onTransactionEnd(ProductType connection, AstStatus state) {
    }

    @Override
    public final void onReActivationEnd(AstStatus state) {
    }

    @Override
    public final void onInfoHardwareTransactionBegin() {
    }

    @Override
    public final void onGetPropertyBegin(ProductType connection, AstStatus state) {
    }

    @Override
    public final void onSetPropertyBegin(ProductType connection, AstStatus result) {
    }

    @Override
    public final void onDisconnectHwDeviceEnd(AstStatus result) {
    }

    @Override
    public final void onBusyEnd() {
    }

    @Override
    public final void onConnectHwDeviceEnd(AstStatus result) {
    }

    @Override
    public final void onInfoHardwareDisplayMessageBegin() {
    }

    @Override
    public final void onTransportPinEnd(AstStatus result) {
    }
}
