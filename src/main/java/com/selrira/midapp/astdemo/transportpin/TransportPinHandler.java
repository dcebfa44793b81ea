package com.selrira.midapp.astdemo.transportpin;

import app.bridge.model.AsnType;
import app.bridge.model.AstStatus;
import app.bridge.model.ConfigKey;
import app.bridge.model.ConfirmationType;
import app.bridge.model.ConnectionState;
import app.bridge.model.ClientType;
import app.bridge.model.DeviceProperty;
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
    public final Object getAppConfigParameter(ConfigKey key) {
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
    public final void onBusyBegin() {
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
    public final void appExit(int code) {
        // unused callback
        // empty implementation
    }

    /**
     * All three arguments are ignored, including dialogInfo, so no info dialog is raised during a
     * transport PIN operation.
     */
    @Override
    public final void onInformationAvailable(ClientType delegate, DeviceProperty driver, Object dialogInfo) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onActivationBegin(ProductType device) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onReport(ProductType device, int index) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onAlert(ProductType device, int current, int max) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onServerConnection(ProductType device, ConnectionState event) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onPinRequiredBegin(ProductType device, PinEvent pinEvent) {
        // unused callback
        // empty implementation
    }

    /**
     * Login results arrive in onTransportPinEnd for this flow, so the generic result callbacks
     * (activation, PIN, property, login) do nothing here.
     */
    @Override
    public final void onActivationEnd(ProductType device, AstStatus result) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onPinRequiredEnd(ProductType device, AstStatus result, int code) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onSetPropertyEnd(ProductType device, AstStatus result, int count, int retry) {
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
    public final void onGetPropertyEnd(ProductType device, AstStatus result, byte[] data, AsnType asn, int min, int max) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onTransactionBegin(ProductType device, String value, ConfirmationType type) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onDisplayMessage(ProductType device, String name, Severity value) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onLoginBegin(ProductType device, java.util.List<java.lang.String> value) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onCertificateDataAvailable(ProductType device, byte[] value) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onPinUnblockEnd(AstStatus result, int code) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onDeactivateEnd(AstStatus status, List<String> result) {
        // unused callback
        // empty implementation
    }

    /**
     * Messages and security errors delivered here are discarded and never reach the transport PIN
     * screens through this class.
     */
    @Override
    public final void onUrlBlocked(String message, SecurityError error) {
        // unused callback
        // empty implementation
    }

    /**
     * Busy, unblock and hardware-info callbacks are ignored. The transport PIN
     * state is driven only by the begin and end callbacks.
     */
    @Override
    public final void onBusyEnd() {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onTransactionBlockEnd(ProductType type) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onDeviceConnection(ProductType type, ConnectionState event) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onTransactionBlockBegin(ProductType type, int index) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onTransactionEnd(ProductType type, AstStatus status) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onPinChangeEnd(ProductType type, AstStatus status, int index) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onDetectHwDevicesEnd(AstStatus status, List<String> result) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onPinChangeBegin(ProductType device, AstStatus type) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onReActivationEnd(AstStatus result) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onPinUnblockBegin() {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onGetPropertyBegin(ProductType device, AstStatus type) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onSetPropertyBegin(ProductType device, AstStatus type) {
        // unused callback
        // empty implementation
    }

    /**
     * Abort and pause results are not acted on, so an aborted transport PIN login produces no
     * dialog from this class.
     */
    @Override
    public final void onDisconnectHwDeviceEnd(AstStatus result) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onInfoHardwareTransactionBegin() {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onConnectHwDeviceEnd(AstStatus result) {
        // unused callback
        // empty implementation
    }

    @Override
    public final void onInfoHardwareDisplayMessageBegin() {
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
