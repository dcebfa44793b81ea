/*
 * Narrows the callback set declared by BaseCallback to deactivation. Every other callback is
 * overridden as a final method that does nothing, and getAppConfigParameter always returns null.
 * This leaves doDeactivate and onDeactivateEnd as the only members a subclass can supply. Because
 * the no-ops are final, a deactivation handler that also receives login, PIN or display events
 * drops them, and reacting to another event first needs the final modifier removed here.
 */
package com.selrira.midapp.astdemo.callback.deactivation;

import app.bridge.model.SmartCardStatus;
import app.bridge.model.ConfigKey;
import app.bridge.model.ConfirmationType;
import app.bridge.model.ConnectionState;
import app.bridge.model.ClientType;
import app.bridge.model.ProductType;
import app.bridge.model.DeviceProperty;
import app.bridge.model.Severity;
import app.bridge.model.PinEvent;
import app.bridge.model.AsnType;
import app.bridge.model.AstStatus;
import app.bridge.model.SecurityError;

import com.selrira.midapp.astdemo.callback.BaseCallback;

import java.util.List;

public abstract class DeactivationHandlerBase extends BaseCallback {

    public abstract void doDeactivate(String user);

    /**
     * Transaction, PIN, property and activation events from here on are all dropped by
     * deactivation handlers.
     */
    @Override
    public final void onTransactionBegin(ProductType connection, String keyDescription, ConfirmationType confirmationType) { }

    @Override
    public final void onPinChangeBegin(ProductType connection, AstStatus result) { }

    @Override
    public final void onActivationEnd(ProductType connection, AstStatus result) { }

    @Override
    public final void onTransactionEnd(ProductType connection, AstStatus result) { }

    @Override
    public final void onGetPropertyBegin(ProductType connection, AstStatus result) { }

    @Override
    public final void onSetPropertyBegin(ProductType connection, AstStatus result) { }

    @Override
    public final void onPinChangeEnd(ProductType connection, AstStatus result, int count) { }

    @Override
    public final void onSetPropertyEnd(ProductType connection, AstStatus result, int count, int maxCount) { }

    @Override
    public final void onPinRequiredEnd(ProductType connection, AstStatus result, int count) { }

    @Override
    public final void onPinRequiredBegin(ProductType connection, PinEvent pinEvent) { }

    /**
     * Re-declared abstract so each concrete deactivation handler must supply the completion logic;
     * it is the only inherited callback here that is not a final no-op.
     */
    @Override
    public abstract void onDeactivateEnd(AstStatus result, List<String> userIds);

    /**
     * Carries a user-id list just like onDeactivateEnd, but it is ignored in this handler.
     */
    @Override
    public final void onDetectHwDevicesEnd(AstStatus result, List<String> userIds) { }

    @Override
    public final void onPinUnblockEnd(AstStatus result, int remaining) { }

    @Override
    public final void onReActivationEnd(AstStatus result) { }

    @Override
    public final void onDisconnectHwDeviceEnd(AstStatus result) { }

    @Override
    public final void onConnectHwDeviceEnd(AstStatus result) { }

    @Override
    public final void onTransportPinEnd(AstStatus result) { }

    @Override
    public final void onBusyBegin() { }

    @Override
    public final void onBusyEnd() { }

    @Override
    public final void onPinUnblockBegin() { }

    /**
     * An exit request that reaches a deactivation handler has no effect here.
     */
    @Override
    public final void appExit(int errorCode) { }

    @Override
    public final void onDeviceConnection(ProductType connection, ConnectionState connectionState) { }

    @Override
    public final void onServerConnection(ProductType connection, ConnectionState connectionState) { }

    @Override
    public final void onInformationAvailable(ClientType smartCard, DeviceProperty property, Object value) { }

    @Override
    public final void onReport(ProductType connection, int amount) { }

    @Override
    public final void onActivationBegin(ProductType connection) { }

    @Override
    public final void onTransactionBlockEnd(ProductType connection) { }

    @Override
    public final void onTransactionBlockBegin(ProductType connection, int amount) { }

    @Override
    public final void onTransportPinBegin(SmartCardStatus result) { }

    @Override
    public final void onAlert(ProductType connection, int count, int maxCount) { }

    @Override
    public final void onUrlBlocked(String result, SecurityError error) { }

    /**
     * Returns null for every key, and the method is final, so no deactivation handler can supply
     * configuration values.
     */
    @Override
    public final Object getAppConfigParameter(ConfigKey key) {
        return null;
    }

    @Override
    public final void onLoginEnd(ProductType connection, AstStatus result, String transId, String receipt,
                        int amount, int remaining) { }

    /**
     * The byte array and both counts are dropped unread.
     */
    @Override
    public final void onGetPropertyEnd(ProductType connection, AstStatus result, byte[] firstFoilCode,
                        AsnType asnType, int amount, int remaining) { }

    /**
     * Display messages and the hardware display begin and end callbacks are no-ops here as well,
     * unlike in the display handler base.
     */
    @Override
    public final void onDisplayMessage(ProductType connection, String message, Severity severity) { }

    @Override
    public final void onInfoHardwareDisplayMessageBegin() { }

    @Override
    public final void onInfoHardwareDisplayMessageEnd() { }

    @Override
    public final void onLoginBegin(ProductType connection, List<String> foilCodes) { }

    @Override
    public final void onCertificateDataAvailable(ProductType connection, byte[] message) { }
}
