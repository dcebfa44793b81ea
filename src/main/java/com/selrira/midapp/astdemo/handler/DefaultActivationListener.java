/*
 * Gives every callback declared here a final, empty body, so a subclass gets a complete callback
 * object and adds behaviour only through methods not declared here, such as onAlert in
 * AlertHandler. Because each method is final, a subclass cannot override any of them. Every event
 * routed to them is dropped, and getAppConfigParameter answers null. No method reads or writes
 * state, so the order in which the SDK calls them does not matter.
 */
package com.selrira.midapp.astdemo.handler;

import app.bridge.model.AsnType;
import app.bridge.model.AstStatus;
import app.bridge.model.ConfigKey;
import app.bridge.model.ClientType;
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

/**
 * Helper class that contains empty implementations of the callback methods.
 * Used by more specialized classes derived from this one as base class to
 * avoid having unwanted or non-needed callback methods implemented.
 * <br>
 * The methods in this class do nothing. Make sure to implement the desired methods in
 * the derived class. 
 */
public abstract class DefaultActivationListener extends BaseCallback {

    /**
     * Returns null for every key, so a caller asking this listener for any configuration value
     * gets no value and must supply its own default.
     */
    @Override
    public final Object getAppConfigParameter(ConfigKey property) {
        return null;
    }

    /**
     * Paired with onBusyEnd below; both ignore the busy signal, so nothing here tracks whether an
     * operation is running.
     */
    @Override
    public final void onBusyBegin() {
    }

    /**
     * The exit value is ignored, so the application is neither closed nor told about the request
     * through this listener.
     */
    @Override
    public final void appExit(int value) {
    }

    /**
     * The blocked address and the error are discarded without logging or alerting the user.
     */
    @Override
    public final void onUrlBlocked(String url, SecurityError error) {
    }

    @Override
    public final void onInformationAvailable(ClientType key, DeviceProperty type, Object value) {
    }

    @Override
    public final void onActivationBegin(ProductType connectionName) {
    }

    @Override
    public final void onReport(ProductType connectionName, int value) {
    }

    @Override
    public final void onServerConnection(ProductType connectionName, ConnectionState connectionState) {
    }

    @Override
    public final void onTransportPinBegin(SmartCardStatus cardStatus) {
    }

    @Override
    public final void onPinChangeBegin(ProductType connectionName, AstStatus status) {
    }

    @Override
    public final void onPinChangeEnd(ProductType connectionName, AstStatus status, int retries) {
    }

    @Override
    public final void onSetPropertyEnd(ProductType connectionName, AstStatus status, int retries, int remaining) {
    }

    /**
     * Login results, including both strings and both counters, are dropped, so login outcomes must
     * be handled by a listener that is not derived from this class.
     */
    @Override
    public final void onLoginEnd(ProductType connectionName, AstStatus status, String first, String second,
            int value, int secondValue) {
    }

    /**
     * The property bytes and ASN type are neither read nor kept.
     */
    @Override
    public final void onGetPropertyEnd(ProductType connectionName, AstStatus status, byte[] data, AsnType asnType,
            int value, int secondValue) {
    }

    @Override
    public final void onTransactionBegin(ProductType connectionName, String text, ConfirmationType confirmationType) {
    }

    @Override
    public final void onPinRequiredBegin(ProductType connectionName, PinEvent pinEvent) {
    }

    @Override
    public final void onLoginBegin(ProductType connectionName, List<String> list) {
    }

    @Override
    public final void onCertificateDataAvailable(ProductType connectionName, byte[] data) {
    }

    @Override
    public final void onPinUnblockEnd(AstStatus status, int value) {
    }

    @Override
    public final void onDeactivateEnd(AstStatus status, List<String> list) {
    }

    @Override
    public final void onDisplayMessage(ProductType connectionName, String message, Severity severity) {
    }

    @Override
    public final void onBusyEnd() {
    }

    @Override
    public final void onTransactionBlockEnd(ProductType connectionName) {
    }

    @Override
    public final void onTransactionBlockBegin(ProductType connectionName, int value) {
    }

    @Override
    public final void onDeviceConnection(ProductType connectionName, ConnectionState connectionState) {
    }

    /**
     * Being final and empty, this discards the activation status for every subclass of this class;
     * activation outcomes are handled by listeners with their own non-final version.
     */
    @Override
    public final void onActivationEnd(ProductType connectionName, AstStatus status) {
    }

    @Override
    public final void onPinRequiredEnd(ProductType connectionName, AstStatus status, int count) {
    }

    @Override
    public final void onDetectHwDevicesEnd(AstStatus status, List<String> list) {
    }

    @Override
    public final void onTransactionEnd(ProductType connectionName, AstStatus status) {
    }

    @Override
    public final void onReActivationEnd(AstStatus status) {
    }

    @Override
    public final void onPinUnblockBegin() {
    }

    @Override
    public final void onGetPropertyBegin(ProductType connectionName, AstStatus status) {
    }

    @Override
    public final void onSetPropertyBegin(ProductType connectionName, AstStatus status) {
    }

    @Override
    public final void onDisconnectHwDeviceEnd(AstStatus status) {
    }

    @Override
    public final void onInfoHardwareTransactionBegin() {
    }

    @Override
    public final void onConnectHwDeviceEnd(AstStatus status) {
    }

    @Override
    public final void onInfoHardwareDisplayMessageBegin() {
    }

    @Override
    public final void onTransportPinEnd(AstStatus status) {
    }

}
