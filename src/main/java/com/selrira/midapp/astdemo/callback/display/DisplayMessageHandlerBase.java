/*
 * Base for display-message handlers. Every callback unrelated to showing messages becomes an empty
 * method, leaving onDisplayMessage and the two hardware display message callbacks to each
 * subclass. getAppConfigParameter is the one overridden member that is not final, and it returns
 * null unless a subclass overrides it. Deactivation completion is a no-op here, unlike in the
 * deactivation base where it is abstract.
 */
package com.selrira.midapp.astdemo.callback.display;

import app.bridge.model.SmartCardStatus;
import app.bridge.model.ConfigKey;
import app.bridge.model.ConfirmationType;
import app.bridge.model.ConnectionState;
import app.bridge.model.ClientType;
import app.bridge.model.ProductType;
import app.bridge.model.DeviceProperty;
import app.bridge.model.PinEvent;
import app.bridge.model.AsnType;
import app.bridge.model.AstStatus;
import app.bridge.model.SecurityError;

import com.selrira.midapp.astdemo.callback.BaseCallback;

import java.util.List;

/**
 * Display callback base. Every callback here is a final no-op. the hardware message end and begin and onDisplayMessage are
 * not declared here, so each subclass supplies them.
 */
public abstract class DisplayMessageHandlerBase extends BaseCallback {
    /**
     * Property, PIN, activation, transaction and login events below all land in empty methods, so
     * a display handler that receives them does nothing.
     */
    @Override
    public final void onInformationAvailable(ClientType smartCard, DeviceProperty property, Object value) { }

    @Override
    public final void onSetPropertyBegin(ProductType connection, AstStatus result) { }

    @Override
    public final void onPinChangeBegin(ProductType connection, AstStatus result) { }

    @Override
    public final void onActivationEnd(ProductType connection, AstStatus result) { }

    @Override
    public final void onTransactionEnd(ProductType connection, AstStatus result) { }

    @Override
    public final void onGetPropertyBegin(ProductType connection, AstStatus result) { }

    @Override
    public final void onPinChangeEnd(ProductType connection, AstStatus result, int count) { }

    @Override
    public final void onSetPropertyEnd(ProductType connection, AstStatus result, int count, int maxCount) { }

    @Override
    public final void onPinRequiredEnd(ProductType connection, AstStatus result, int count) { }

    /**
     * The parameter names differ from the deactivation base's version of this callback; only the
     * types and their order matter for the override.
     */
    @Override
    public final void onGetPropertyEnd(ProductType connection, AstStatus result, byte[] challenge, AsnType signatureType,
                        int remainingPTs, int durationSeconds) { }

    @Override
    public final void onPinRequiredBegin(ProductType connection, PinEvent pinEvent) { }

    /**
     * Deactivation results that reach a display handler are dropped, and the final modifier stops
     * subclasses from handling them.
     */
    @Override
    public final void onDeactivateEnd(AstStatus result, List<String> userIds) { }

    @Override
    public final void onDetectHwDevicesEnd(AstStatus result, List<String> userIds) { }

    @Override
    public final void onPinUnblockEnd(AstStatus result, int activationStep) { }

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

    @Override
    public final void appExit(int errorCode) { }

    @Override
    public final void onDeviceConnection(ProductType connection, ConnectionState connectionState) { }

    @Override
    public final void onServerConnection(ProductType connection, ConnectionState connectionState) { }

    @Override
    public final void onReport(ProductType connection, int status) { }

    @Override
    public final void onActivationBegin(ProductType connection) { }

    @Override
    public final void onTransactionBlockEnd(ProductType connection) { }

    @Override
    public final void onTransactionBlockBegin(ProductType connection, int status) { }

    @Override
    public final void onUrlBlocked(String result, SecurityError securityError) { }

    /**
     * Not final, so a subclass may return configuration values; without an override every key
     * yields null.
     */
    @Override
    public Object getAppConfigParameter(ConfigKey key) {
        return null;
    }

    @Override
    public final void onTransportPinBegin(SmartCardStatus result) { }

    @Override
    public final void onAlert(ProductType connection, int count, int maxCount) { }

    /**
     * The strings and counts of login completion are discarded unread.
     */
    @Override
    public final void onLoginEnd(ProductType connection, AstStatus result, String phoneNumber, String message,
                        int messageLength, int maxPanLength) { }
    
    @Override
    public final void onTransactionBegin(ProductType connection, String message, ConfirmationType confirmationType) { }

    @Override
    public final void onLoginBegin(ProductType connection, List<String> foilCodes) { }

    @Override
    public final void onCertificateDataAvailable(ProductType connection, byte[] message) { }
}
