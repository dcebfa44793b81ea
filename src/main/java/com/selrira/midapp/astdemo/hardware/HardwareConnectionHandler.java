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

/**
 * Base for the hardware-connection callbacks. Subclasses implement the detect, connect and
 * disconnect requests and their end callbacks. Every other BaseCallback method here is final and
 * empty, so no subclass can react to those events.
 */
public abstract class HardwareConnectionHandler extends BaseCallback {
    /**
     * Starts device detection. The result is delivered to onDetectEnd.
     */
    public abstract void detectHwDevices();

    @Override
    public abstract void onDetectEnd(AstStatus status, List<String> devices);

    /**
     * Starts releasing the current device. The result is delivered to onDisconnectEnd.
     */
    public abstract void disconnectHwDevice();

    @Override
    public abstract void onDisconnectEnd(AstStatus status);

    /**
     * Requests a connection to the named device. The result is delivered to onConnectEnd.
     */
    public abstract void connectDevice(String deviceName);

    @Override
    public abstract void onConnectEnd(AstStatus status);

    //<editor-fold desc="Unused">
    @Override
    public final void onProgress(int progress) {
    }

    @Override
    public final void onPause() {
    }

    @Override
    public final void onResume() {
    }

    @Override
    public final void onStateChanged(AstStatus status) {
    }

    @Override
    public final void onCancelState(AstStatus status) {
    }

    @Override
    public final void onFinish() {
    }

    @Override
    public final void onDeviceOpen(ProductType product) {
    }

    @Override
    public final void onDeviceClosed(ProductType productType) {
    }

    @Override
    public final void onDeviceInfo(ProductType productType, ConnectionState connectionState) {
    }

    @Override
    public final void onDeviceResponse(ProductType productType, ConnectionState connectionState) {
    }

    @Override
    public final void onDeviceProgress(ProductType productType, int i) {
    }

    @Override
    public final void onDeviceStateChange(ProductType productType, AstStatus astStatus) {
    }

    @Override
    public final void onDeviceStateValue(ProductType productType, AstStatus astStatus, int i) {
    }

    @Override
    public final void onCancel(ProductType productType, AstStatus astStatus) {
    }

    @Override
    public final void onDeviceFailed(ProductType productType, AstStatus astStatus) {
    }

    @Override
    public final void onDeviceStop(ProductType productType, AstStatus astStatus) {
    }

    @Override
    public final void onClose() {
    }

    @Override
    public final void onCommand(ClientType clientType, DeviceProperty deviceProperty, Object o) {
    }

    @Override
    public final void onReset() {
    }

    @Override
    public final void onDeviceStatus(ProductType productType, int i) {
    }

    @Override
    public final void onDeviceError(ProductType productType, int i, int error) {
    }

    @Override
    public final void onDeviceData(ProductType productType, PinEvent pinEvent) {
    }

    @Override
    public final void onDeviceChange(ProductType productType, AstStatus astStatus) {
    }

    @Override
    public final void onChannelStatus(ProductType productType, AstStatus astStatus, int i) {
    }

    @Override
    public final void onChannelProgress(ProductType productType, AstStatus astStatus, int i, int channel) {
    }

    @Override
    public final void onChannelMessage(ProductType productType, AstStatus astStatus, String s, String s1, int i, int j) {
    }

    @Override
    public final void onChannelData(ProductType productType, AstStatus astStatus, byte[] bytes, AsnType asnType, int channel, int i) {
    }

    @Override
    public final void onAlert(SmartCardStatus smartCardStatus) {
    }

    @Override
    public final void onFileRequest(ProductType productType, String s, ConfirmationType confirmationType) {
    }

    @Override
    public final void onFileResult(ProductType productType, String s, Severity severity) {
    }

    @Override
    public final void onDeviceList(ProductType productType, List<String> list) {
    }

    @Override
    public final void onDeviceBytes(ProductType productType, byte[] bytes) {
    }

    @Override
    public final void onTransferProgress(AstStatus astStatus, int i) {
    }

    @Override
    public final void onTransferList(AstStatus astStatus, List<String> list) {
    }

    @Override
    public final void onNamedEvent(String s, SecurityError securityError) {
    }

    /**
     * Returns null for every key, so this handler never supplies a configuration response.
     */
    @Override
    public final Object createResponse(ConfigKey configKey) {
        return null;
    }
    //</editor-fold>
}
