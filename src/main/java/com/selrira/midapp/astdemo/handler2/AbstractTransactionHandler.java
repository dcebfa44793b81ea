/*
 * Narrows BaseCallback to the transaction flow. Each callback it overrides outside that flow is
 * made final and does nothing, and getAppConfigParameter returns null. The transaction-block,
 * transaction and hardware-info transaction callbacks are re-declared abstract. It also adds
 * cancelTimer, setLastResult and doTransaction, so a subclass supplies exactly the timer, result
 * and transaction steps and cannot change the rest.
 */
package com.selrira.midapp.astdemo.handler2;

import app.bridge.model.AsnType;
import app.bridge.model.AstStatus;
import app.bridge.model.ClientType;
import app.bridge.model.ConfigKey;
import app.bridge.model.ConfirmationType;
import app.bridge.model.ConnectionState;
import app.bridge.model.DeviceProperty;
import app.bridge.model.DialogResult;
import app.bridge.model.PinEvent;
import app.bridge.model.ProductType;
import app.bridge.model.SecurityError;
import app.bridge.model.Severity;
import app.bridge.model.SmartCardStatus;

import com.selrira.midapp.astdemo.callback.BaseCallback;

import java.util.List;

/**
 * Subclasses inherit from BaseCallback the connection field that they set in each transaction
 * callback. Because the overrides here are final, a subclass cannot give any of those callbacks
 * its own behaviour.
 */
public abstract class AbstractTransactionHandler extends BaseCallback{

    /**
     * Final and empty, so a PIN-unblock start reported to any subclass has no effect, and no
     * subclass can add one.
     */
    @Override
    public final void onPinUnblockBegin() {
    }

    @Override
    public final void onInfoHardwareDisplayMessageBegin() {
    }

    @Override
    public final void onReActivationEnd(AstStatus statusCode) {

    }

    @Override
    public final void onUrlBlocked(String message, SecurityError error) {

    }

    /**
     * Gives null for every key, so any configuration lookup through this handler finds no value.
     */
    @Override
    public final Object getAppConfigParameter(ConfigKey key) {
        return null;
    }

    @Override
    public final void onDisplayMessage(ProductType product, String message, Severity severity) {

    }

    @Override
    public final void onLoginBegin(ProductType product, List<String> messages) {

    }

    @Override
    public final void onBusyBegin() {

    }

    @Override
    public final void onTransportPinEnd(AstStatus statusCode) {

    }

    @Override
    public final void onInformationAvailable(ClientType client, DeviceProperty key, Object value) {

    }

    @Override
    public final void onBusyEnd() {

    }

    @Override
    public final void onActivationBegin(ProductType product) {

    }

    @Override
    public final void onServerConnection(ProductType product, ConnectionState state) {

    }

    @Override
    public final void onCertificateDataAvailable(ProductType product, byte[] bytes) {

    }

    @Override
    public final void onReport(ProductType product, int percentage) {

    }

    @Override
    public final void onPinChangeBegin(ProductType product, AstStatus statusCode) {

    }

    @Override
    public final void onPinChangeEnd(ProductType product, AstStatus statusCode, int param) {

    }

    @Override
    public final void onAlert(ProductType product, int start, int end) {

    }

    @Override
    public final void onPinRequiredBegin(ProductType product, PinEvent event) {

    }

    @Override
    public final void onDeviceConnection(ProductType product, ConnectionState state) {

    }

    @Override
    public final void onActivationEnd(ProductType product, AstStatus status) {

    }

    @Override
    public final void onSetPropertyBegin(ProductType product, AstStatus status) {

    }

    @Override
    public final void onGetPropertyBegin(ProductType product, AstStatus status) {

    }

    @Override
    public final void onDisconnectHwDeviceEnd(AstStatus statusCode) {

    }

    @Override
    public final void onConnectHwDeviceEnd(AstStatus statusCode) {

    }

    @Override
    public final void onLoginEnd(ProductType product, AstStatus status, String message, String format, int severity, int reserved) {

    }

    @Override
    public final void onPinUnblockEnd(AstStatus status, int value) {

    }

    @Override
    public final void onGetPropertyEnd(ProductType product, AstStatus status, byte[] data, AsnType type, int severity, int reserved) {

    }

    @Override
    public final void onDeactivateEnd(AstStatus status, List<String> list) {

    }

    @Override
    public final void onPinRequiredEnd(ProductType product, AstStatus status, int value) {

    }

    @Override
    public final void onDetectHwDevicesEnd(AstStatus status, List<String> list) {

    }

    @Override
    public final void onTransportPinBegin(SmartCardStatus status) {

    }

    @Override
    public final void onSetPropertyEnd(ProductType product, AstStatus status, int value, int param) {

    }

    /**
     * Re-declared abstract so each subclass must supply it. The subclasses start a countdown timer
     * here from the timeout, which they treat as seconds.
     */
    @Override
    public abstract void onTransactionBlockBegin(ProductType product, int timeout);

    @Override
    public abstract void onTransactionBlockEnd(ProductType product);

    /**
     * Not a callback override. Subclasses call it from onTransactionBlockEnd, and in the subclass
     * that keeps two timers the product picks which one stops.
     */
    public abstract void cancelTimer(ProductType product);

    @Override
    public abstract void onInfoHardwareTransactionBegin();

    @Override
    public abstract void onInfoHardwareTransactionEnd();

    /**
     * For a subclass whose onTransactionEnd is empty, this is the only way the status read by
     * onTransactionBlockEnd gets set.
     */
    public abstract void setLastResult (AstStatus result);

    @Override
    public abstract void onTransactionBegin(ProductType product, String displayData, ConfirmationType type);

    @Override
    public abstract void onTransactionEnd(ProductType product, AstStatus statusCode);

    /**
     * Sends the user's dialog result and signature back to the engine; a subclass may leave it
     * empty.
     */
    public abstract void doTransaction(DialogResult result, String signature);

}
