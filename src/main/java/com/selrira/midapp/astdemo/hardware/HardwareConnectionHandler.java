/*
 * Declares a base for hardware-device handlers built on BaseCallback. Three requests, detect,
 * disconnect and connect, are abstract, and each is paired with an abstract end callback that
 * reports its outcome. A concrete handler starts a request and then reacts when the matching end
 * callback arrives. Every other callback overridden here is a final no-op, so a subclass cannot
 * react to PIN, login, transaction, property or alert events. The configuration lookup is also
 * final and always answers null.
 */
package com.selrira.midapp.astdemo.hardware;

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

public abstract class HardwareConnectionHandler extends BaseCallback {
    /**
     * Starts a device search; the outcome is delivered later through onDetectHwDevicesEnd, not
     * returned.
     */
    public abstract void detectHwDevices();

    /**
     * Redeclared abstract so that each concrete handler must supply its own handling of the search
     * result and device name list.
     */
    @Override
    public abstract void onDetectHwDevicesEnd(AstStatus status, List<String> devices);

    /**
     * Ends the current device connection; the outcome is delivered later through
     * onDisconnectHwDeviceEnd.
     */
    public abstract void disconnectHwDevice();

    /**
     * Abstract here, so each subclass decides how the screen state is restored after a disconnect.
     */
    @Override
    public abstract void onDisconnectHwDeviceEnd(AstStatus status);

    /**
     * Asks for a connection to the device with the given name, normally one from the list reported
     * by onDetectHwDevicesEnd.
     */
    public abstract void connectDevice(String deviceName);

    /**
     * Receives the connect result; each subclass chooses which statuses it answers with an alert.
     */
    @Override
    public abstract void onConnectHwDeviceEnd(AstStatus status);

    //<editor-fold desc="Unused">
    @Override
    public final void appExit(int progress) {
    }

    /**
     * From here on every override is final with an empty body, so the event is silently dropped
     * and a subclass cannot override it to receive it.
     */
    @Override
    public final void onPinUnblockBegin() {
    }

    @Override
    public final void onInfoHardwareTransactionBegin() {
    }

    @Override
    public final void onReActivationEnd(AstStatus status) {
    }

    @Override
    public final void onTransportPinEnd(AstStatus status) {
    }

    @Override
    public final void onInfoHardwareDisplayMessageBegin() {
    }

    @Override
    public final void onActivationBegin(ProductType product) {
    }

    @Override
    public final void onTransactionBlockEnd(ProductType productType) {
    }

    @Override
    public final void onServerConnection(ProductType productType, ConnectionState connectionState) {
    }

    @Override
    public final void onDeviceConnection(ProductType productType, ConnectionState connectionState) {
    }

    @Override
    public final void onReport(ProductType productType, int i) {
    }

    @Override
    public final void onPinChangeBegin(ProductType productType, AstStatus astStatus) {
    }

    @Override
    public final void onPinChangeEnd(ProductType productType, AstStatus astStatus, int i) {
    }

    @Override
    public final void onActivationEnd(ProductType productType, AstStatus astStatus) {
    }

    @Override
    public final void onTransactionEnd(ProductType productType, AstStatus astStatus) {
    }

    @Override
    public final void onGetPropertyBegin(ProductType productType, AstStatus astStatus) {
    }

    @Override
    public final void onBusyEnd() {
    }

    @Override
    public final void onInformationAvailable(ClientType clientType, DeviceProperty deviceProperty, Object o) {
    }

    @Override
    public final void onBusyBegin() {
    }

    @Override
    public final void onTransactionBlockBegin(ProductType productType, int i) {
    }

    /**
     * Alert events with their error value are discarded here, so they never reach a subclass.
     */
    @Override
    public final void onAlert(ProductType productType, int i, int error) {
    }

    @Override
    public final void onPinRequiredBegin(ProductType productType, PinEvent pinEvent) {
    }

    @Override
    public final void onSetPropertyBegin(ProductType productType, AstStatus astStatus) {
    }

    @Override
    public final void onPinRequiredEnd(ProductType productType, AstStatus astStatus, int i) {
    }

    @Override
    public final void onSetPropertyEnd(ProductType productType, AstStatus astStatus, int i, int channel) {
    }

    @Override
    public final void onLoginEnd(ProductType productType, AstStatus astStatus, String s, String s1, int i, int j) {
    }

    /**
     * Property data, including the byte array and its ASN type, is ignored here.
     */
    @Override
    public final void onGetPropertyEnd(ProductType productType, AstStatus astStatus, byte[] bytes, AsnType asnType, int channel, int i) {
    }

    @Override
    public final void onTransportPinBegin(SmartCardStatus smartCardStatus) {
    }

    @Override
    public final void onTransactionBegin(ProductType productType, String s, ConfirmationType confirmationType) {
    }

    @Override
    public final void onDisplayMessage(ProductType productType, String s, Severity severity) {
    }

    @Override
    public final void onLoginBegin(ProductType productType, List<String> list) {
    }

    @Override
    public final void onCertificateDataAvailable(ProductType productType, byte[] bytes) {
    }

    @Override
    public final void onPinUnblockEnd(AstStatus astStatus, int i) {
    }

    @Override
    public final void onDeactivateEnd(AstStatus astStatus, List<String> list) {
    }

    @Override
    public final void onUrlBlocked(String s, SecurityError securityError) {
    }

    /**
     * Returns null for every key, and the method is final, so no subclass can supply configuration
     * values through this handler.
     */
    @Override
    public final Object getAppConfigParameter(ConfigKey configKey) {
        return null;
    }
    //</editor-fold>
}
