/*
 * Narrows the general AST callback to PIN entry: it overrides the other BaseCallback events as
 * final methods with empty bodies, and leaves only onPinRequiredBegin, doPinRequired and
 * onPinRequiredEnd abstract. The PIN handlers in this package (Both, HW and VD) extend it and
 * implement just those three. A PIN request therefore starts in onPinRequiredBegin, goes back to
 * the AST through doPinRequired, and finishes in onPinRequiredEnd, while every other event sent to
 * such a handler is dropped.
 */
package com.selrira.midapp.astdemo.handler.pin;

import app.bridge.model.AsnType;
import app.bridge.model.AstStatus;
import app.bridge.model.ConfigKey;
import app.bridge.model.ConfirmationType;
import app.bridge.model.ConnectionState;
import app.bridge.model.DeviceProperty;
import app.bridge.model.DialogResult;
import app.bridge.model.PinEvent;
import app.bridge.model.ProductType;
import app.bridge.model.ClientType;
import app.bridge.model.SecurityError;
import app.bridge.model.Severity;
import app.bridge.model.SmartCardStatus;

import com.selrira.midapp.astdemo.callback.BaseCallback;

import java.util.List;

/**
 * Extends the {@link BaseCallback} using split methods for specific devices.
 */
public abstract class PinAuthorizationHandler extends BaseCallback {

    /**
     * Each override from here through onSetPropertyEnd is final, so a subclass cannot react to
     * these events. Adding handling for one of them means removing final here first.
     */
    @Override
    public final void onPinUnblockBegin() {
        //do nothing
    }

    @Override
    public final void onInformationAvailable(ClientType propertyGroup, DeviceProperty deviceProperty, Object value) {
        //ignore
    }

    @Override
    public final void onServerConnection(ProductType activeDevice, ConnectionState connectionState) {
        //ignore
    }

    /**
     * A PIN change completing is dropped just like unrelated events. Only the pin-required pair
     * reaches subclasses, so result and progress from a change are lost.
     */
    @Override
    public final void onPinChangeEnd(ProductType activeDevice, AstStatus result, int progress) {
        //ignore
    }

    @Override
    public final void onTransactionBegin(ProductType activeDevice, String displayData,
            ConfirmationType confirmationType) {
        //ignore
    }

    @Override
    public final void onGetPropertyEnd(ProductType activeDevice, AstStatus info, byte[] applet, AsnType packageType,
            int progress, int max) {
        //ignore
    }

    @Override
    public final void onInfoHardwareDisplayMessageBegin() {
        //do nothing
    }

    @Override
    public final void onTransactionBlockEnd(ProductType activeDevice) {
        //ignore
    }

    @Override
    public final void onDeviceConnection(ProductType activeDevice, ConnectionState connectionState) {
        //ignore
    }

    /**
     * Transaction start, block and end events are dropped here. The transaction screen is opened
     * by a separate transaction handler, so these must not be relied on when this object is the
     * receiver.
     */
    @Override
    public final void onTransactionEnd(ProductType connectedDevice, AstStatus status) {
        //ignore
    }

    @Override
    public final void onActivationEnd(ProductType activeDevice, AstStatus result) {
        //ignore
    }

    @Override
    public final void onSetPropertyBegin(ProductType activeDevice, AstStatus result) {
        //ignore
    }

    @Override
    public final void onBusyBegin() {
        //Do nothing
    }

    @Override
    public final void onGetPropertyBegin(ProductType connectedDevice, AstStatus status) {
        //Ignore
    }

    @Override
    public final void onBusyEnd() {
        //Do nothing
    }

    @Override
    public final void onInfoHardwareTransactionBegin() {
        //Do nothing
    }

    @Override
    public final void onReActivationEnd(AstStatus result) {
        //ignore
    }

    @Override
    public final void onPinChangeBegin(ProductType activeDevice, AstStatus result) {
        //ignore
    }

    /**
     * The transport PIN flow is ignored at both ends, here and in onTransportPinBegin.
     */
    @Override
    public final void onTransportPinEnd(AstStatus result) {
        //ignore
    }

    @Override
    public final void onDisconnectHwDeviceEnd(AstStatus result) {
        //ignore
    }

    @Override
    public final void onConnectHwDeviceEnd(AstStatus result) {
        //Do nothing
    }

    @Override
    public final void onPinUnblockEnd(AstStatus info, int progress) {
        //ignore
    }

    /**
     * The error texts and the actual and expected counts from a login are discarded without
     * logging. A failed login routed here leaves no trace from this class.
     */
    @Override
    public final void onLoginEnd(ProductType activeDevice, AstStatus result, String error, String detailedError,
            int actualCount, int expectedCount) {
        //ignore
    }

    @Override
    public final void onDeactivateEnd(AstStatus result, List<String> list) {
        //ignore
    }

    @Override
    public final void onDetectHwDevicesEnd(AstStatus result, List<String> list) {
        //ignore
    }

    @Override
    public final void onTransportPinBegin(SmartCardStatus smartCardStatus) {
        //ignore
    }

    /**
     * The pinStatus and transactionCounter given here, and again in onSetPropertyEnd, are not
     * stored. A subclass has no way to read them because both methods are final.
     */
    @Override
    public final void onAlert(ProductType activeDevice, int pinStatus, int transactionCounter) {
        //ignore
    }

    @Override
    public final void onReport(ProductType activeDevice, int progress) {
        //ignore
    }

    @Override
    public final void onDisplayMessage(ProductType activeDevice, String message, Severity severity) {
        //ignore
    }

    /**
     * A blocked URL shows no dialog from this handler, and errorText and securityError are thrown
     * away.
     */
    @Override
    public final void onUrlBlocked(String errorText, SecurityError securityError) {
        //ignore
    }

    /**
     * Returns null for every configKey. A caller asking this handler for configuration must handle
     * null rather than expect a default.
     */
    @Override
    public final Object getAppConfigParameter(ConfigKey configKey) {
        //ignore
        return null;
    }

    /**
     * An exit request routed here does nothing, so the app keeps running.
     */
    @Override
    public final void appExit(int progress) {
        //ignore
    }

    @Override
    public final void onActivationBegin(ProductType device) {
        //ignore
    }

    @Override
    public final void onTransactionBlockBegin(ProductType device, int updateProgress) {
        //ignore
    }

    /**
     * The device key id bytes are neither kept nor copied, so certificate data must be read from
     * another callback.
     */
    @Override
    public final void onCertificateDataAvailable(ProductType device, byte[] currentDeviceKeyId) {
        //ignore
    }

    @Override
    public final void onLoginBegin(ProductType product, List<String> appletList) {
        //ignore
    }

    /**
     * This is the last of the ignored callbacks. The abstract PIN methods below are the only entry
     * points a subclass supplies.
     */
    @Override
    public final void onSetPropertyEnd(ProductType activeDevice, AstStatus result, int pinStatus,
            int transactionCounter) {
        //ignore
    }

    /**
     * Placeholder for {@link PinAuthorizationHandlerHW}
     *
     * @see BaseCallback#onPinRequiredBegin(ProductType, PinEvent)
     * @see PinAuthorizationHandlerHW
     */
    @Override
    public abstract void onPinRequiredBegin(ProductType activeDevice, PinEvent event);

    /**
     * Placeholder for {@link PinAuthorizationHandlerHW}
     *
     * @see BaseCallback#onPinRequiredBegin(ProductType, PinEvent)
     * @see PinAuthorizationHandlerHW
     */
    public abstract void doPinRequired(ProductType activeDevice, DialogResult doPinRequiredParam, String pin);

    /**
     * Placeholder for {@link PinAuthorizationHandlerHW}
     *
     * @see BaseCallback#onPinRequiredBegin(ProductType, PinEvent)
     * @see PinAuthorizationHandlerHW
     */
    @Override
    public abstract void onPinRequiredEnd(ProductType activeDevice, AstStatus result, int pinCount);

}
