/*
 * Narrows BaseCallback to connection events. onServerConnection, onDeviceConnection and
 * checkServerReachable are left abstract for subclasses. Every other callback shown is declared
 * final with an empty body, so subclasses cannot react to PIN, login, transaction, property,
 * activation or hardware events. getAppConfigParameter is also final and returns null.
 */
package com.selrira.midapp.astdemo.connection;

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

public abstract class ConnectionHandlerBase extends BaseCallback {

	/**
	 * Receives server connection state changes; both shown subclasses store the connection, log
	 * the state and switch on it.
	 */
	@Override
	public abstract void onServerConnection(ProductType connection,
			ConnectionState state);

	/**
	 * Final and always null, so no subclass can supply configuration values through a connection
	 * handler.
	 */
	@Override
	public final Object getAppConfigParameter(ConfigKey key) {
		return null;
	}

	/**
	 * Busy begin and end notifications are ignored; the subclasses track busy through
	 * AppState.busy instead.
	 */
	@Override
	public final void onBusyBegin() {
	}

	@Override
	public final void appExit(int statusCode) {
	}

	@Override
	public final void onTransportPinBegin(SmartCardStatus status) {

	}

	@Override
	public final void onInformationAvailable(ClientType clientType,
			DeviceProperty property, Object status) {

	}

	@Override
	public final void onActivationBegin(ProductType connection) {

	}

	@Override
	public final void onReport(ProductType connection, int statusCode) {

	}

	@Override
	public final void onAlert(ProductType connection, int statusCode,
			int internalErrorCode) {

	}

	@Override
	public final void onPinRequiredBegin(ProductType connection, PinEvent event) {

	}

	/**
	 * PIN-change events delivered to a connection handler end here with no effect, and subclasses
	 * cannot change that.
	 */
	@Override
	public final void onPinChangeBegin(ProductType connection, AstStatus status) {

	}

	@Override
	public final void onPinChangeEnd(ProductType connection,
			AstStatus status, int statusCode) {

	}

	@Override
	public final void onSetPropertyEnd(ProductType connection,
			AstStatus status, int statusCode, int internalErrorCode) {

	}

	/**
	 * Login results are likewise dropped, so a connection handler never changes the login flow
	 * through this callback.
	 */
	@Override
	public final void onLoginEnd(ProductType connection, AstStatus status,
			String detailData, String displayData, int statusCode,
			int internalErrorCode) {

	}

	@Override
	public final void onGetPropertyEnd(ProductType connection, AstStatus status,
			byte[] byteData, AsnType asnType, int animType,
			int position) {

	}

	@Override
	public final void onTransactionBegin(ProductType connection,
			String property, ConfirmationType confirmationType) {

	}

	@Override
	public final void onDisplayMessage(ProductType connection, String message,
			Severity severity) {

	}

	@Override
	public final void onLoginBegin(ProductType connection,
			List<String> arrayList) {
	}

	@Override
	public final void onCertificateDataAvailable(ProductType connection, byte[] data) {

	}

	@Override
	public final void onPinUnblockEnd(AstStatus status, int code) {

	}

	@Override
	public final void onDeactivateEnd(AstStatus status, List<String> list) {

	}

	/**
	 * Device connection changes; the shown subclasses only store the connection and log the state.
	 */
	@Override
	public abstract void onDeviceConnection(ProductType connection,
            ConnectionState state);

	@Override
	public final void onTransactionBlockEnd(ProductType connection) {

	}

	@Override
	public final void onTransactionBlockBegin(ProductType connection, int code) {

	}

    @Override
    public final void onActivationEnd(ProductType connection, AstStatus status) {

    }

	@Override
	public final void onReActivationEnd(AstStatus status) {

	}

	@Override
	public final void onPinUnblockBegin() {
		
	}

	@Override
	public final void onTransactionEnd(ProductType connection, AstStatus status) {
		
	}

	@Override
	public final void onGetPropertyBegin(ProductType connection, AstStatus status) {
		
	}
	
	@Override
	public final void onPinRequiredEnd(ProductType connection,
			AstStatus status, int internalErrorCode) {
		
	}

	@Override
	public final void onDetectHwDevicesEnd(AstStatus status,
			List<String> detailedErrorData) {

	}

	@Override
	public final void onSetPropertyBegin(ProductType connection, AstStatus status) {
		
	}

	@Override
	public final void onTransportPinEnd(AstStatus status) {
		
	}

	@Override
	public final void onInfoHardwareTransactionBegin() {
		
	}

	@Override
	public final void onDisconnectHwDeviceEnd(AstStatus status) {
		
	}

	@Override
	public final void onInfoHardwareDisplayMessageBegin() {
		
	}

	@Override
	public final void onConnectHwDeviceEnd(AstStatus status) {
		
	}

	/**
	 * Blocked-URL notifications are ignored here.
	 */
	@Override
	public final void onUrlBlocked(String errorPropName, SecurityError errorType) {
		
	}

	@Override
	public final void onBusyEnd() {
		
	}
	
	/**
	 * Asks for a server reachability check; both shown subclasses forward it to their
	 * BrowserHost's doCheckServerReachable.
	 */
	public abstract void checkServerReachable();
}
