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

/**
 * Base for PIN unblock handlers. Subclasses implement only the unblock begin and end callbacks and
 * doPinUnblock. Every other BaseCallback event is a final no-op, so no subclass can react to it.
 */
public abstract class PinUnblockHandler extends BaseCallback {

    @Override
    public abstract void onPinUnblockBegin();

    /**
     * Both subclasses report retriesLeft of zero or less as "max retries reached" and a positive
     * value as a count.
     */
    @Override
    public abstract void onPinUnblockEnd(AstStatus status, int retriesLeft);

    /**
     * Implementations pass both values to BrowserHost.unblockPin as char arrays.
     */
    public abstract void doPinUnblock(String puk, String pin);

    /**
     * These overrides are final and empty. Authentication, session and lifecycle notifications are
     * dropped by every unblock handler.
     */
    @Override
    public final void onAuthEvent(SmartCardStatus authStatus) {

    }

    @Override
    public final void onStateChange(int state) {

    }

    @Override
    public final void onOperationResult(ClientType clientType, DeviceProperty deviceProperty, Object value) {
    }

    /**
     * Always answers null, so this handler never supplies a config value.
     */
    @Override
    public final Object onDataRequest(ConfigKey configKey) {
        return null;
    }

    @Override
    public final void onSessionBytes(ProductType productType, byte[] data) {
    }

    @Override
    public final void onSessionCallback(ProductType productType, String message, ConfirmationType type) {
    }

    @Override
    public final void onSessionData(ProductType productType, PinEvent data) {
    }

    @Override
    public final void onSessionDetails(ProductType productType, AstStatus inPI, String bpPI, String pinPI, int minPL, int maxPL) {
    }

    @Override
    public final void onSessionList(ProductType productType, List<String> data) {
    }

    @Override
    public final void onStatusList(AstStatus status, List<String> value) {
    }

    @Override
    public final void onEndStatusList(AstStatus status, List<String> value) {
    }

    @Override
    public final void onSessionEntry(ProductType productType, String data, Severity severalState) {
    }

    @Override
    public final void onSessionPayload(ProductType productType, AstStatus affectedStatus, byte[] data, AsnType type, int width, int records) {
    }

    @Override
    public final void onNamedResult(String requestType, SecurityError error) {
    }

    @Override
    public final void onSessionInfo(ProductType productType, ConnectionState dataState) {
    }

    @Override
    public final void onSessionProgress(ProductType productType, int value) {
    }

    @Override
    public final void onSessionCounts(ProductType productType, int first, int second) {
    }

    @Override
    public final void onSessionStatusDetail(ProductType productType, AstStatus status, int spc, int width) {
    }

    @Override
    public final void onSessionStatusCode(ProductType productType, AstStatus status, int errorCode) {
    }

    @Override
    public final void onSessionCheck(ProductType productType, AstStatus status) {
    }

    @Override
    public final void onSessionStart(ProductType productType) {
    }

    @Override
    public final void onSessionEnd(ProductType productType) {
    }

    @Override
    public final void onSessionError(ProductType productType, AstStatus status) {
    }

    @Override
    public final void onSessionStatus(ProductType productType, AstStatus status) {
    }

    @Override
    public final void onCheckStatus(AstStatus status) {

    }

    @Override
    public final void onCloseStatus(AstStatus status) {

    }

    @Override
    public final void onClose() {

    }

    @Override
    public final void onReset() {

    }

    @Override
    public final void onError(AstStatus status) {

    }

    @Override
    public final void onSessionEndInfo(ProductType productType, ConnectionState state) {

    }

    @Override
    public final void onSessionEndStatus(ProductType productType, AstStatus status) {

    }

    @Override
    public final void onSessionEndStatusCode(ProductType productType, AstStatus status, int errorCode) {

    }

    @Override
    public final void onSessionEndCode(ProductType productType, int errorCode) {

    }

    @Override
    public final void onFinish() {

    }

    @Override
    public final void onFinishStatus(AstStatus status) {

    }

    @Override
    public final void onSessionReady(ProductType productType, AstStatus status) {

    }

    @Override
    public final void onReady() {

    }
}
