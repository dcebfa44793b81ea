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

/**
 * Adapter that makes every callback except the set-property begin/end pair a final no-op.
 * Subclasses therefore handle only the set-property flow and cannot react to other events.
 */
public abstract class SetPropertyHandlerBase extends BaseCallback {
    /**
     * Always answers null, so this handler supplies no configuration values.
     */
    @Override public final Object getConfig(ConfigKey key) { return null; }
    @Override public final void onConnectionEstablished() { }
    @Override public final void onStatusCode(int code) { }
    @Override public final void onSmartCardStatus(SmartCardStatus status) { }
    @Override public final void onClientProperty(ClientType clientType, DeviceProperty property, Object value) { }
    @Override public final void onProductReady(ProductType productType) { }
    @Override public final void onProductStatusCode(ProductType productType, int code) { }
    @Override public final void onProductProgress(ProductType productType, int param1, int param2) { }
    @Override public final void onConnectionStateChanged(ProductType productType, ConnectionState state) { }
    @Override public final void onPinEvent(ProductType productType, PinEvent event) { }
    @Override public final void onAstStatus(ProductType productType, AstStatus status) { }
    @Override public final void onAstStatusCode(ProductType productType, AstStatus status, int code) { }

    /**
     * Called when a set-property round finishes. The status tells the subclass which result to
     * show.
     */
    @Override
    public abstract void onSetPropertyEnd(ProductType productType, AstStatus status, int propertyId, int flags);

    @Override public final void onAstStatusDetail(ProductType productType, AstStatus status, String detail1, String detail2, int param1, int param2) { }
    @Override public final void onAstData(ProductType productType, AstStatus status, byte[] data, AsnType asnType, int param1, int param2) { }
    @Override public final void onConfirmation(ProductType productType, String message, ConfirmationType confirmationType) { }
    @Override public final void onSeverity(ProductType productType, String message, Severity severity) { }
    @Override public final void onProductList(ProductType productType, List<String> list) { }
    @Override public final void onProductData(ProductType productType, byte[] data) { }
    @Override public final void onAstStatusValue(AstStatus status, int value) { }
    @Override public final void onAstStatusList(AstStatus status, List<String> list) { }
    @Override public final void onSecurityError(String param1, SecurityError param2) { }

    /**
     * Writes one named property; path selects the attribute and value is its content.
     */
    public abstract void setProperty(String path, String value);

    @Override public final void onReset() { }
    @Override public final void onProductConnected(ProductType productType) { }
    @Override public final void onProductEvent(ProductType productType, int eventCode) { }
    @Override public final void onProductConnectionState(ProductType productType, ConnectionState state) { }
    @Override public final void onProductResult(ProductType productType, AstStatus status) { }
    @Override public final void onProductResultCode(ProductType productType, AstStatus status, int code) { }
    @Override public final void onResultList(AstStatus status, List<String> list) { }

    /**
     * Starts a set-property round for the given product.
     */
    public abstract void requestSetProperty(ProductType productType);

    @Override public final void onProductAstStatus(ProductType productType, AstStatus status) { }
    @Override public final void onResult(AstStatus status) { }
    @Override public final void onFinish() { }
    @Override public final void onProductFinished(ProductType productType, AstStatus status) { }

    /**
     * Called when a round begins. The subclasses shown write a property only when status is OK.
     */
    @Override
    public abstract void onSetPropertyBegin(ProductType productType, AstStatus status);

    @Override public final void onStatusBegin(AstStatus status) { }
    @Override public final void onDone() { }
    @Override public final void onDoneStatus(AstStatus status) { }
    @Override public final void onCancel() { }
    @Override public final void onCancelStatus(AstStatus status) { }
}
