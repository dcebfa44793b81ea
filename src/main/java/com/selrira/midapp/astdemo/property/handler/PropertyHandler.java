/*
 * Narrows the broad BaseCallback to the get-property flow. Every other callback is overridden as a
 * final empty method, so a concrete handler can react only to onGetPropertyBegin and
 * onGetPropertyEnd, and must supply requestProperty to start a read. Because the rest are final,
 * no subclass can take over PIN, login, transaction or connection events. getAppConfigParameter is
 * also fixed to answer null for every key.
 */
package com.selrira.midapp.astdemo.property.handler;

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

/**
 * Abstract base for the property-reading handlers; the three abstract methods are the only
 * extension points left open to subclasses.
 */
public abstract class PropertyHandler extends BaseCallback {

    /**
     * Each final empty body receives an event outside the property flow and drops it, and no
     * subclass can override that.
     */
    @Override public final void onPinUnblockBegin() {}
    @Override public final void onPinUnblockEnd(AstStatus status, int code) {}
    @Override public final void onBusyBegin() {}
    @Override public final void onReActivationEnd(AstStatus status) {}
    @Override public final void onBusyEnd() {}
    @Override public final void onInformationAvailable(ClientType operation, DeviceProperty connectionProperty, Object details) {}
    @Override public final void onDeactivateEnd(AstStatus status, List<String> list) {}
    @Override public final void onServerConnection(ProductType connection, ConnectionState connectionState) {}
    @Override public final void onDetectHwDevicesEnd(AstStatus status, List<String> list) {}
    @Override public final void onActivationBegin(ProductType connection) {}
    @Override public final void appExit(int progress) {}
    @Override public final void onTransportPinEnd(AstStatus status) {}
    @Override public final void onUrlBlocked(String data, SecurityError details) {}
    @Override public final void onPinChangeBegin(ProductType connection, AstStatus status) {}
    @Override public final void onDisconnectHwDeviceEnd(AstStatus status) {}
    @Override public final void onSetPropertyEnd(ProductType connection, AstStatus status, int usageCount, int lifetimeCount) {}
    @Override public final void onTransactionBegin(ProductType connection, String data, ConfirmationType button) {}
    @Override public final void onDeviceConnection(ProductType connection, ConnectionState connectionState) {}
    @Override public final void onInfoHardwareTransactionBegin() {}
    @Override public final void onActivationEnd(ProductType connection, AstStatus status) {}
    @Override public final void onTransactionEnd(ProductType connection, AstStatus status) {}
    @Override public final void onReport(ProductType connection, int status) {}
    @Override public final void onInfoHardwareDisplayMessageBegin() {}
    @Override public final void onSetPropertyBegin(ProductType connection, AstStatus status) {}
    @Override public final void onDisplayMessage(ProductType connection, String data, Severity details) {}
    @Override public final void onCertificateDataAvailable(ProductType connection, byte[] data) {}
    @Override public final void onTransactionBlockBegin(ProductType connection, int code) {}
    @Override public final void onLoginBegin(ProductType connection, List<String> list) {}
    @Override public final void onConnectHwDeviceEnd(AstStatus status) {}
    @Override public final void onPinChangeEnd(ProductType connection, AstStatus status, int code) {}
    @Override public final void onPinRequiredEnd(ProductType connection, AstStatus status, int code) {}
    /**
     * Subclasses react here to the first callback of a property read, where the status decides
     * whether the actual value is then asked for.
     */
    @Override public abstract void onGetPropertyBegin(ProductType connection, AstStatus status);
    @Override public final void onTransportPinBegin(SmartCardStatus status) {}
    @Override public final void onAlert(ProductType connection, int length, int max) {}
    @Override public final void onTransactionBlockEnd(ProductType connection) {}
    @Override public final void onLoginEnd(ProductType connection, AstStatus status, String type, String subtype, int globalTotal, int globalUsed) {}
    /**
     * Subclasses receive the property value here as raw bytes, together with its status, its ASN
     * type and the two count values.
     */
    @Override public abstract void onGetPropertyEnd(ProductType connection, AstStatus status, byte[] data, AsnType asnType, int usageCount, int lifetimeCount);
    @Override public final void onPinRequiredBegin(ProductType connection, PinEvent pinEvent) {}

    /**
     * Starts a property request
     */
    public abstract void requestProperty(ProductType connection);
    /**
     * Answers null for whatever key is asked, and being final, no property handler can supply
     * configuration values through this callback.
     */
    @Override public final Object getAppConfigParameter(ConfigKey name) { return null; }
}
