/*
 * Narrows the general callback base class down to activation work. Subclasses must implement the
 * start and end activation callbacks and the two activation requests, `activate` and
 * `activateWithCode`, which takes an extra activation code. Every other inherited callback is
 * overridden as final with an empty body, so those events are dropped and no subclass can respond
 * to them. `getAppConfigParameter` answers `null` for any key. As a result, an activation handler
 * registered with the bridge only reacts to the activation lifecycle.
 */
package com.selrira.midapp.astdemo.activation;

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

/**
 * Base class for activation handling.
 */
public abstract class ActivationHandler extends BaseCallback {

    /**
     * Declared abstract again so that each concrete handler must supply its own
     * start-of-activation behaviour, even though the superclass already declares the method.
     */
    @Override
    public abstract void onActivationBegin(ProductType productType);

    /**
     * Also abstract, so each subclass must decide how to handle the final status of an activation.
     */
    @Override
    public abstract void onActivationEnd(ProductType productType, AstStatus status);

    /**
     * @param password The password
     * @param userName The user name
     * @param activationNumber The activation number
     */
    public abstract void activate(final String password, final String userName, final String activationNumber);

    /**
     * @param password The password
     * @param userName The user name
     * @param activationNumber The activation number
     * @param activationCode The activation code
     */
    public abstract void activateWithCode(final String password, final String userName, final String activationNumber, final String activationCode);

    /* **************************************************************************
     * NON IMPLEMENTED METHODS FROM SUPERCLASS
     ***************************************************************************/
    @Override
    public final void onInformationAvailable(ClientType clientType, DeviceProperty property, Object value) {
    }

    /**
     * Busy begin and end notifications are ignored, and because these overrides are final,
     * subclasses cannot turn them back on.
     */
    @Override
    public final void onBusyBegin() {
    }

    @Override
    public final void onBusyEnd() {
    }

    /**
     * Transaction block boundaries, reports and alerts carry range and progress values that
     * activation handlers never look at.
     */
    @Override
    public final void onTransactionBlockEnd(ProductType productType) {
    }

    @Override
    public final void onReport(ProductType productType, int operation) {
    }

    @Override
    public final void onTransactionBlockBegin(ProductType productType, int operation) {
    }

    @Override
    public final void onAlert(ProductType productType, int range, int current) {
    }

    /**
     * Server and device connection changes are not tracked here; a subclass cannot react to a link
     * dropping during activation.
     */
    @Override
    public final void onServerConnection(ProductType productType, ConnectionState connectionState) {
    }

    /**
     * PIN-related events (required, transport, change and unblock) are all no-ops, so none of
     * these flows can be driven through an activation handler.
     */
    @Override
    public final void onPinRequiredBegin(ProductType productType, PinEvent pinEvent) {
    }

    @Override
    public final void onTransportPinBegin(SmartCardStatus status) {
    }

    @Override
    public final void onDeviceConnection(ProductType productType, ConnectionState connectionState) {
    }

    @Override
    public final void onUrlBlocked(String stage, SecurityError errorMessage) {
    }

    @Override
    public final void onPinChangeBegin(ProductType productType, AstStatus status) {
    }

    @Override
    public final void onConnectHwDeviceEnd(AstStatus status) {
    }

    @Override
    public final void onPinUnblockEnd(AstStatus status, int code) {
    }

    @Override
    public final void onPinChangeEnd(ProductType productType, AstStatus status, int count) {
    }

    @Override
    public final void onPinRequiredEnd(ProductType productType, AstStatus status, int count) {
    }

    @Override
    public final void onSetPropertyEnd(ProductType productType, AstStatus status, int range, int current) {
    }

    /**
     * The status lists from deactivation and hardware detection are discarded without being read.
     */
    @Override
    public final void onDeactivateEnd(AstStatus status, List<String> statusList) {
    }

    @Override
    public final void onDetectHwDevicesEnd(AstStatus status, List<String> statusList) {
    }

    /**
     * Login progress, including its task text and range values, does not reach activation
     * handlers.
     */
    @Override
    public final void onLoginEnd(ProductType productType, AstStatus status, String task, String taskDescription, int range, int current) {
    }

    /**
     * Property read results, including the raw `statusBytes` and their `AsnType`, are dropped.
     */
    @Override
    public final void onGetPropertyEnd(ProductType productType, AstStatus status, byte[] statusBytes, AsnType asnType, int range, int current) {
    }

    @Override
    public final void onTransactionEnd(ProductType productType, AstStatus status) {
    }

    @Override
    public final void onTransactionBegin(ProductType productType, String task, ConfirmationType confirmationType) {
    }

    @Override
    public final void onDisplayMessage(ProductType productType, String task, Severity severity) {
    }

    @Override
    public final void onLoginBegin(ProductType productType, List<String> productList) {
    }

    @Override
    public final void onCertificateDataAvailable(ProductType productType, byte[] bytes) {
    }

    @Override
    public final void onGetPropertyBegin(ProductType productType, AstStatus status) {
    }

    @Override
    public final void onSetPropertyBegin(ProductType productType, AstStatus status) {
    }

    @Override
    public final void onReActivationEnd(AstStatus status) {
    }

    @Override
    public final void onInfoHardwareTransactionBegin() {
    }

    @Override
    public final void onDisconnectHwDeviceEnd(AstStatus status) {
    }

    @Override
    public final void onPinUnblockBegin() {
    }

    @Override
    public final void onInfoHardwareDisplayMessageBegin() {
    }

    @Override
    public final void onTransportPinEnd(AstStatus status) {
    }

    /**
     * Final, so no activation handler can supply configuration values through this callback.
     */
    @Override
    public final Object getAppConfigParameter(ConfigKey configItem) {
        // The same `null` is returned whatever `configItem` is requested.
        return null;
    }
}
