package com.selrira.midapp.astdemo.handler;

import app.bridge.model.AsnType;
import app.bridge.model.AstStatus;
import app.bridge.model.ConfigKey;
import app.bridge.sdk.core.api.model.ConfigValueType;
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
     * Every method here is final, so subclasses cannot override any of them. Only BaseCallback
     * methods not declared here, such as onAlert, are left for subclasses to implement.
     * getProperty returns null for every property.
     */
    @Override
    public final Object getProperty(DeviceProperty property) {
        return null;
    }

    @Override
    public final void onStart() {
    }

    @Override
    public final void onProgress(int value) {
    }

    @Override
    public final void onSecurityError(SecurityError error) {
    }

    @Override
    public final void onConfigValue(ConfigKey key, ConfigValueType type, Object value) {
    }

    /**
     * Because this is final and empty, a subclass never reacts to the start of an activation.
     */
    @Override
    public final void onActivationBegin(ProductType connectionName) {
    }

    @Override
    public final void onActivationProgress(ProductType connectionName, int value) {
    }

    @Override
    public final void onConnectionStateChanged(ProductType connectionName, ConnectionState connectionState) {
    }

    @Override
    public final void onSmartCardStatus(ProductType connectionName, SmartCardStatus cardStatus) {
    }

    /**
     * Login, PIN change and logout results are silently dropped for every subclass.
     */
    @Override
    public final void onLoginEnd(ProductType connectionName, AstStatus status) {
    }

    @Override
    public final void onLoginRetries(ProductType connectionName, AstStatus status, int retries) {
    }

    @Override
    public final void onPinChangeEnd(ProductType connectionName, AstStatus status, int retries, int remaining) {
    }

    /**
     * Transaction and signature results are dropped too. The byte array in onSignatureEnd is
     * neither read nor kept.
     */
    @Override
    public final void onTransactionEnd(ProductType connectionName, AstStatus status, String first, String second,
            int value, int secondValue) {
    }

    @Override
    public final void onSignatureEnd(ProductType connectionName, AstStatus status, byte[] data, AsnType asnType,
            int value, int secondValue) {
    }

    @Override
    public final void onConfirmationRequest(ProductType connectionName, String text, ConfirmationType confirmationType) {
    }

    @Override
    public final void onPinEvent(ProductType connectionName, String text, PinEvent pinEvent) {
    }

    @Override
    public final void onListReceived(ProductType connectionName, List<String> list) {
    }

    @Override
    public final void onDataReceived(ProductType connectionName, byte[] data) {
    }

    @Override
    public final void onStatusValue(AstStatus status, int value) {
    }

    @Override
    public final void onStatusList(AstStatus status, List<String> list) {
    }

    @Override
    public final void onMessage(String message, Severity severity) {
    }

    @Override
    public final void onStop() {
    }

    @Override
    public final void onLoginBegin(ProductType connectionName) {
    }

    @Override
    public final void onLoginProgress(ProductType connectionName, int value) {
    }

    @Override
    public final void onConnectionStateRequest(ProductType connectionName, ConnectionState connectionState) {
    }

    /**
     * Activation results are dropped as well. Handlers that need them, such as ActivationHandler2,
     * do not derive from this class.
     */
    @Override
    public final void onActivationEnd(ProductType connectionName, AstStatus status) {
    }

    @Override
    public final void onStatusCount(ProductType connectionName, AstStatus status, int count) {
    }

    @Override
    public final void onListResult(AstStatus status, List<String> list) {
    }

    @Override
    public final void onLogoutEnd(ProductType connectionName, AstStatus status) {
    }

    @Override
    public final void onRegistrationEnd(AstStatus status) {
    }

    @Override
    public final void onSessionEnd() {
    }

    @Override
    public final void onPinChangeResult(ProductType connectionName, AstStatus status) {
    }

    @Override
    public final void onUnlockEnd(ProductType connectionName, AstStatus status) {
    }

    @Override
    public final void onResetEnd(AstStatus status) {
    }

    @Override
    public final void onReset() {
    }

    @Override
    public final void onUpdateEnd(AstStatus status) {
    }

    @Override
    public final void onCancel() {
    }

    /**
     * Cancel, reset and update completions are ignored in the same way.
     */
    @Override
    public final void onCancelEnd(AstStatus status) {
    }

}
