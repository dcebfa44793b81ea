/*
 * Narrows the SDK callback base to the PIN unblock flow. Subclasses must supply onPinUnblockBegin,
 * onPinUnblockEnd and doPinUnblock, and nothing else. Every other callback overridden here is
 * final with an empty body, so no subclass can react to those events and they are dropped.
 * getAppConfigParameter is final as well and answers null. PinUnblockHandlerBoth and
 * PinUnblockHandlerHW in this package build on this base and drive the reactivation screens from
 * the three abstract methods.
 */
package com.selrira.midapp.astdemo.pinunblock;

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

public abstract class PinUnblockHandler extends BaseCallback {

    /**
     * Called when unblocking starts. The subclasses here close the progress dialog, then either
     * re-enable an open reactivation screen or open the reactivation or PIN-blocked screen.
     */
    @Override
    public abstract void onPinUnblockBegin();

    /**
     * Called with the unblock result. The subclasses store the status for their dialog click
     * handling, and report a retriesLeft of 0 or less as no retries left.
     */
    @Override
    public abstract void onPinUnblockEnd(AstStatus status, int retriesLeft);

    /**
     * Implementations pass both values to BrowserHost.doPinUnblock as char arrays.
     */
    public abstract void doPinUnblock(String puk, String pin);

    /**
     * This and each override below are final, so a subclass inherits the empty body and cannot
     * replace it.
     */
    @Override
    public final void onTransportPinBegin(SmartCardStatus authStatus) {

    }

    @Override
    public final void appExit(int state) {

    }

    @Override
    public final void onInformationAvailable(ClientType clientType, DeviceProperty deviceProperty, Object value) {
    }

    /**
     * Returns null for every configKey, and subclasses cannot change that.
     */
    @Override
    public final Object getAppConfigParameter(ConfigKey configKey) {
        return null;
    }

    @Override
    public final void onCertificateDataAvailable(ProductType productType, byte[] data) {
    }

    @Override
    public final void onTransactionBegin(ProductType productType, String message, ConfirmationType type) {
    }

    @Override
    public final void onPinRequiredBegin(ProductType productType, PinEvent data) {
    }

    /**
     * Login begin and end are also ignored, so a handler of this type never sees login results.
     */
    @Override
    public final void onLoginEnd(ProductType productType, AstStatus inPI, String bpPI, String pinPI, int minPL, int maxPL) {
    }

    @Override
    public final void onLoginBegin(ProductType productType, List<String> data) {
    }

    @Override
    public final void onDeactivateEnd(AstStatus status, List<String> value) {
    }

    @Override
    public final void onDetectHwDevicesEnd(AstStatus status, List<String> value) {
    }

    @Override
    public final void onDisplayMessage(ProductType productType, String data, Severity severalState) {
    }

    @Override
    public final void onGetPropertyEnd(ProductType productType, AstStatus affectedStatus, byte[] data, AsnType type, int width, int records) {
    }

    @Override
    public final void onUrlBlocked(String requestType, SecurityError error) {
    }

    @Override
    public final void onServerConnection(ProductType productType, ConnectionState dataState) {
    }

    @Override
    public final void onReport(ProductType productType, int value) {
    }

    @Override
    public final void onAlert(ProductType productType, int first, int second) {
    }

    @Override
    public final void onSetPropertyEnd(ProductType productType, AstStatus status, int spc, int width) {
    }

    @Override
    public final void onPinChangeEnd(ProductType productType, AstStatus status, int errorCode) {
    }

    @Override
    public final void onPinChangeBegin(ProductType productType, AstStatus status) {
    }

    @Override
    public final void onActivationBegin(ProductType productType) {
    }

    @Override
    public final void onTransactionBlockEnd(ProductType productType) {
    }

    @Override
    public final void onActivationEnd(ProductType productType, AstStatus status) {
    }

    @Override
    public final void onGetPropertyBegin(ProductType productType, AstStatus status) {
    }

    @Override
    public final void onConnectHwDeviceEnd(AstStatus status) {

    }

    @Override
    public final void onDisconnectHwDeviceEnd(AstStatus status) {

    }

    @Override
    public final void onInfoHardwareDisplayMessageBegin() {

    }

    @Override
    public final void onInfoHardwareTransactionBegin() {

    }

    @Override
    public final void onReActivationEnd(AstStatus status) {

    }

    @Override
    public final void onDeviceConnection(ProductType productType, ConnectionState state) {

    }

    @Override
    public final void onTransactionEnd(ProductType productType, AstStatus status) {

    }

    @Override
    public final void onPinRequiredEnd(ProductType productType, AstStatus status, int errorCode) {

    }

    @Override
    public final void onTransactionBlockBegin(ProductType productType, int errorCode) {

    }

    @Override
    public final void onBusyEnd() {

    }

    @Override
    public final void onTransportPinEnd(AstStatus status) {

    }

    @Override
    public final void onSetPropertyBegin(ProductType productType, AstStatus status) {

    }

    @Override
    public final void onBusyBegin() {

    }
}
