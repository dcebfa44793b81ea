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
 * Base for the handlers that read a device property. Every BaseCallback event except the property
 * begin and end callbacks is final and empty here. Those events are dropped, and subclasses cannot
 * react to them.
 */
public abstract class PropertyHandler extends BaseCallback {

    @Override public final void onStop() {}
    @Override public final void onStateCode(AstStatus status, int code) {}
    @Override public final void onStart() {}
    @Override public final void onStateReset(AstStatus status) {}
    @Override public final void onClose() {}
    @Override public final void onEvent(ClientType operation, DeviceProperty connectionProperty, Object details) {}
    @Override public final void onStateList(AstStatus status, List<String> list) {}
    @Override public final void onDeviceFault(ProductType connection, ConnectionState connectionState) {}
    @Override public final void onStateRequestList(AstStatus status, List<String> list) {}
    @Override public final void onDeviceChanged(ProductType connection) {}
    @Override public final void onProgress(int progress) {}
    @Override public final void onStateFinish(AstStatus status) {}
    @Override public final void onNamedState(String data, SecurityError details) {}
    @Override public final void onDeviceStateChanged(ProductType connection, AstStatus status) {}
    @Override public final void onStateEnd(AstStatus status) {}
    @Override public final void onPropertyCounts(ProductType connection, AstStatus status, int usageCount, int lifetimeCount) {}
    @Override public final void onNamedDevice(ProductType connection, String data, ConfirmationType button) {}
    @Override public final void onDeviceError(ProductType connection, ConnectionState connectionState) {}
    @Override public final void onFinish() {}
    @Override public final void onPropertyRequested(ProductType connection, AstStatus status) {}
    @Override public final void onPropertyStateChanged(ProductType connection, AstStatus status) {}
    @Override public final void onDeviceStatus(ProductType connection, int status) {}
    @Override public final void onReset() {}
    @Override public final void onDeviceStateEnd(ProductType connection, AstStatus status) {}
    @Override public final void onNamedData(ProductType connection, String data, Severity details) {}
    @Override public final void onDeviceBytes(ProductType connection, byte[] data) {}
    @Override public final void onDeviceCode(ProductType connection, int code) {}
    @Override public final void onDeviceList(ProductType connection, List<String> list) {}
    @Override public final void onStateChanged(AstStatus status) {}
    @Override public final void onPropertyRequestCode(ProductType connection, AstStatus status, int code) {}
    @Override public final void onPropertyCode(ProductType connection, AstStatus status, int code) {}
    /**
     * Called when a property request has started. Subclasses decide from the status whether to go
     * on and read the value.
     */
    @Override public abstract void onPropertyBegin(ProductType connection, AstStatus status);
    @Override public final void onAlert(SmartCardStatus status) {}
    @Override public final void onDeviceProgress(ProductType connection, int length, int max) {}
    @Override public final void onDeviceSelected(ProductType connection) {}
    @Override public final void onPropertyDetails(ProductType connection, AstStatus status, String type, String subtype, int globalTotal, int globalUsed) {}
    /**
     * Delivers the result of the property read. Subclasses turn data into the stored device name.
     */
    @Override public abstract void onPropertyEnd(ProductType connection, AstStatus status, byte[] data, AsnType asnType, int usageCount, int lifetimeCount);
    @Override public final void onDeviceInfo(ProductType connection, PinEvent pinEvent) {}

    /**
     * Starts a property request
     */
    public abstract void requestProperty(ProductType connection);
    /**
     * Always answers null, whatever the key. It is final, so no subclass can supply a value.
     */
    @Override public final Object handleResponse(ConfigKey name) { return null; }
}
