/*
 * Turns the broad BaseCallback interface into a narrow web view contract. Every inherited device,
 * PIN, login, transaction and busy callback except onUrlBlocked is overridden as final with an
 * empty body, so subclasses cannot react to them through this type. Subclasses must supply
 * onUrlBlocked and four web view operations: result text, open, close and download. WebViewHandler
 * is the concrete class in this document and delegates those operations to a browser host.
 */
package com.selrira.midapp.astdemo.webview;

import android.app.Activity;
import android.webkit.WebView;

import app.bridge.WebViewListener;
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

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * A subclass inherits a complete callback set and compiles once it defines the five abstract
 * methods.
 */
public abstract class BaseWebViewHandler extends BaseCallback {

    /**
     * Final and empty, so the exit code is dropped and a subclass cannot hook app exit here.
     */
    @Override
    public final void appExit(int code) {
        // empty
    }

    @Override
    public final void onTransportPinBegin(SmartCardStatus cardStatus) {
        // empty
    }

    @Override
    public final void onInformationAvailable(ClientType client, DeviceProperty property, Object value) {
        // empty
    }

    /**
     * Returns null for every key, so any configuration lookup routed through this handler gets no
     * value.
     */
    @Override
    public final Object getAppConfigParameter(ConfigKey config) {
        return null;
    }
    
    @Override
    public final void onActivationBegin(ProductType product) {
        // empty
    }

    @Override
    public final void onReport(ProductType product, int statusCode) {
        // empty
    }

    /**
     * Status and info codes from alerts are discarded. A class that must react to them needs a
     * different BaseCallback subclass, since final blocks overriding.
     */
    @Override
    public final void onAlert(ProductType product, int statusCode, int infoCode) {
        // empty
    }

    @Override
    public final void onServerConnection(ProductType product, ConnectionState state) {
        // empty
    }

    @Override
    public final void onPinRequiredBegin(ProductType product, PinEvent pinEvent) {
        // empty
    }

    @Override
    public final void onPinChangeBegin(ProductType product, AstStatus astStatus) {
        // empty
    }

    @Override
    public final void onPinChangeEnd(ProductType product, AstStatus astStatus, int duration) {
        // empty
    }

    @Override
    public final void onSetPropertyEnd(ProductType product, AstStatus astStatus, int cycle, int counter) {
        // empty
    }

    /**
     * The login outcome, including iccsn, uid, cycle and counter, is dropped without being stored.
     */
    @Override
    public final void onLoginEnd(ProductType product, AstStatus astStatus, String iccsn, String uid, int cycle, int counter) {
        // empty
    }

    /**
     * The received byte array is neither read nor kept, whatever the message type.
     */
    @Override
    public final void onGetPropertyEnd(ProductType product, AstStatus astStatus, byte[] data, AsnType messageType, int cycle, int device) {
        // empty
    }

    @Override
    public final void onTransactionBegin(ProductType product, String caption, ConfirmationType confirmationType) {
        // empty
    }

    /**
     * The caption and severity of a display message never reach this handler's subclasses.
     */
    @Override
    public final void onDisplayMessage(ProductType product, String caption, Severity severity) {
        // empty
    }

    @Override
    public final void onPinUnblockBegin() {
        // empty
    }

    @Override
    public final void onLoginBegin(ProductType product, List<String> labelList) {
        // empty
    }

    @Override
    public final void onCertificateDataAvailable(ProductType product, byte[] data) {
        // empty
    }

    @Override
    public final void onPinUnblockEnd(AstStatus astStatus, int code) {
        // empty
    }

    @Override
    public final void onDeactivateEnd(AstStatus astStatus, List<String> list) {
        // empty
    }


    // ---------------------------------------------------------------------------------------------
    // Other callbacks
    
    @Override
    public abstract void onUrlBlocked(String url, SecurityError securityError);

    /**
     * These overrides have no body at all, unlike the earlier ones that hold an empty comment.
     * Both kinds behave the same: nothing happens.
     */
    @Override
    public final void onInfoHardwareDisplayMessageEnd() {
    }

    @Override
    public final void onTransactionBlockEnd(ProductType type) {
    }

    @Override
    public final void onTransactionBlockBegin(ProductType type, int progress) {
    }

    @Override
    public final void onDeviceConnection(ProductType type, ConnectionState state) {
    }

    @Override
    public final void onActivationEnd(ProductType type, AstStatus state) {
    }

    @Override
    public final void onPinRequiredEnd(ProductType type, AstStatus state, int weight) {
    }

    @Override
    public final void onDetectHwDevicesEnd(AstStatus state, List<String> iccsnList) {
    }

    @Override
    public final void onTransactionEnd(ProductType type, AstStatus state) {
    }

    @Override
    public final void onReActivationEnd(AstStatus state) {
    }

    @Override
    public final void onInfoHardwareTransactionBegin() {
    }

    @Override
    public final void onGetPropertyBegin(ProductType type, AstStatus state) {
    }

    @Override
    public final void onSetPropertyBegin(ProductType type, AstStatus state) {
    }

    @Override
    public final void onDisconnectHwDeviceEnd(AstStatus state) {
    }

    @Override
    public final void onInfoHardwareTransactionEnd() {
    }

    @Override
    public final void onConnectHwDeviceEnd(AstStatus state) {
    }

    @Override
    public final void onInfoHardwareDisplayMessageBegin() {
    }

    @Override
    public final void onTransportPinEnd(AstStatus state) {
    }

    /**
     * Busy begin and end leave appState.busy alone. WebViewHandler changes that flag only from
     * onUrlBlocked and its dialog buttons.
     */
    @Override
    public final void onBusyBegin() {
    }

    @Override
    public final void onBusyEnd() {
    }

    /**
     * In WebViewHandler this reads a node from the browser session and returns an empty string on
     * any failure.
     */
    public abstract String getResultText();

    /**
     * Closes the web view tied to the given activity.
     */
    public abstract void closeWebView(Activity activity);

    /**
     * Returns a stream for the given URL. WebViewHandler hands back the browser host's result
     * unchanged.
     */
    public abstract InputStream openDownload(URL url);

    /**
     * A non-null eventActivationCode is encoded and appended to the URL, and the listener is
     * passed through to the browser host.
     */
    public abstract WebView openWebView(Activity activity, String url, String eventActivationCode, WebViewListener listener);
}
