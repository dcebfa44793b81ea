/*
 * Narrows the BaseCallback callbacks listed here to the set-property flow. Every other callback is
 * sealed as a final no-op, and getAppConfigParameter is sealed to return null, so subclasses
 * cannot react to them. The abstract onSetPropertyBegin and onSetPropertyEnd receive the bridge
 * replies. The added abstract requestSetProperty and setProperty start a round and write a value.
 * A concrete handler therefore supplies exactly these four methods. All other events reaching such
 * a handler are silently dropped.
 */
package com.selrira.midapp.astdemo.handler.setproperty;

import app.bridge.model.AstStatus;
import app.bridge.model.AsnType;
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

public abstract class SetPropertyHandlerBase extends BaseCallback {
    /**
     * Returns null for every key, so a config lookup routed to a set-property handler never gets a
     * value.
     */
    @Override public final Object getAppConfigParameter(ConfigKey key) { return null; }
    @Override public final void onPinUnblockBegin() { }
    @Override public final void appExit(int code) { }
    @Override public final void onTransportPinBegin(SmartCardStatus status) { }
    @Override public final void onInformationAvailable(ClientType clientType, DeviceProperty property, Object value) { }
    @Override public final void onActivationBegin(ProductType productType) { }
    @Override public final void onReport(ProductType productType, int code) { }
    @Override public final void onAlert(ProductType productType, int param1, int param2) { }
    @Override public final void onServerConnection(ProductType productType, ConnectionState state) { }
    @Override public final void onPinRequiredBegin(ProductType productType, PinEvent event) { }
    @Override public final void onPinChangeBegin(ProductType productType, AstStatus status) { }
    @Override public final void onPinChangeEnd(ProductType productType, AstStatus status, int code) { }

    /**
     * First of the two callbacks left open; the bridge calls it when a write round finishes, with
     * the status to show to the user.
     */
    @Override
    public abstract void onSetPropertyEnd(ProductType productType, AstStatus status, int propertyId, int flags);

    @Override public final void onLoginEnd(ProductType productType, AstStatus status, String detail1, String detail2, int param1, int param2) { }
    @Override public final void onGetPropertyEnd(ProductType productType, AstStatus status, byte[] data, AsnType asnType, int param1, int param2) { }
    @Override public final void onTransactionBegin(ProductType productType, String message, ConfirmationType confirmationType) { }
    @Override public final void onDisplayMessage(ProductType productType, String message, Severity severity) { }
    @Override public final void onLoginBegin(ProductType productType, List<String> list) { }
    @Override public final void onCertificateDataAvailable(ProductType productType, byte[] data) { }
    @Override public final void onPinUnblockEnd(AstStatus status, int value) { }
    @Override public final void onDeactivateEnd(AstStatus status, List<String> list) { }
    @Override public final void onUrlBlocked(String param1, SecurityError param2) { }

    /**
     * Writes one named property with a string value on the product the handler currently targets.
     */
    public abstract void setProperty(String path, String value);

    @Override public final void onBusyBegin() { }
    @Override public final void onTransactionBlockEnd(ProductType productType) { }
    @Override public final void onTransactionBlockBegin(ProductType productType, int eventCode) { }
    @Override public final void onDeviceConnection(ProductType productType, ConnectionState state) { }
    @Override public final void onActivationEnd(ProductType productType, AstStatus status) { }
    @Override public final void onPinRequiredEnd(ProductType productType, AstStatus status, int code) { }
    @Override public final void onDetectHwDevicesEnd(AstStatus status, List<String> list) { }

    /**
     * Starts a round by asking the bridge for a set-property session; the reply comes back through
     * onSetPropertyBegin.
     */
    public abstract void requestSetProperty(ProductType productType);

    @Override public final void onTransactionEnd(ProductType productType, AstStatus status) { }
    @Override public final void onReActivationEnd(AstStatus status) { }
    @Override public final void onBusyEnd() { }
    @Override public final void onGetPropertyBegin(ProductType productType, AstStatus status) { }

    /**
     * Called when the session requested by requestSetProperty opens; a handler decides here what
     * to write.
     */
    @Override
    public abstract void onSetPropertyBegin(ProductType productType, AstStatus status);

    @Override public final void onTransportPinEnd(AstStatus status) { }
    @Override public final void onInfoHardwareTransactionBegin() { }
    @Override public final void onDisconnectHwDeviceEnd(AstStatus status) { }
    @Override public final void onInfoHardwareDisplayMessageBegin() { }
    @Override public final void onConnectHwDeviceEnd(AstStatus status) { }
}
