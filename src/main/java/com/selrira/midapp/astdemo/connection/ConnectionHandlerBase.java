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

/**
 * Base for connection handlers. Only the two connection callbacks and checkServerReachable are
 * left to subclasses. Every other BaseCallback method is final and empty, so subclasses cannot
 * react to those events.
 */
public abstract class ConnectionHandlerBase extends BaseCallback {

	/**
	 * Subclasses map each server ConnectionState to dialogs, camera preview and app state.
	 */
	@Override
	public abstract void onServerConnection(ProductType connection,
			ConnectionState state);

	@Override
	public final Object onGetConfig(ConfigKey key) {
		// Always null for every key. Because it is final, a subclass cannot supply config values
		// through this callback.
		return null;
	}

	@Override
	public final void onStart() {
	}

	@Override
	public final void onStatusCode(int statusCode) {
	}

	@Override
	public final void onSmartCardStatus(SmartCardStatus status) {

	}

	@Override
	public final void onDeviceProperty(ClientType clientType,
			DeviceProperty property, Object status) {

	}

	@Override
	public final void onConnectionChanged(ProductType connection) {

	}

	@Override
	public final void onProductCode(ProductType connection, int statusCode) {

	}

	@Override
	public final void onProductCodes(ProductType connection, int statusCode,
			int internalErrorCode) {

	}

	@Override
	public final void onPinEvent(ProductType connection, PinEvent event) {

	}

	@Override
	public final void onProductStatus(ProductType connection, AstStatus status) {

	}

	@Override
	public final void onStatusWithCode(ProductType connection,
			AstStatus status, int statusCode) {

	}

	@Override
	public final void onStatusWithCodes(ProductType connection,
			AstStatus status, int statusCode, int internalErrorCode) {

	}

	@Override
	public final void onStatusDetails(ProductType connection, AstStatus status,
			String detailData, String displayData, int statusCode,
			int internalErrorCode) {

	}

	@Override
	public final void onStatusData(ProductType connection, AstStatus status,
			byte[] byteData, AsnType asnType, int animType,
			int position) {

	}

	@Override
	public final void onPropertyChanged(ProductType connection,
			String property, ConfirmationType confirmationType) {

	}

	@Override
	public final void onMessage(ProductType connection, String message,
			Severity severity) {

	}

	@Override
	public final void onProductList(ProductType connection,
			List<String> arrayList) {
	}

	@Override
	public final void onProductBytes(ProductType connection, byte[] data) {

	}

	@Override
	public final void onAstStatusCode(AstStatus status, int code) {

	}

	@Override
	public final void onAstStatusList(AstStatus status, List<String> list) {

	}

	/**
	 * Subclasses receive device connection changes here. The shown subclasses only store the
	 * connection and log.
	 */
	@Override
	public abstract void onDeviceConnection(ProductType connection,
            ConnectionState state);

	@Override
	public final void onProductStop(ProductType connection) {

	}

	@Override
	public final void onProductStopCode(ProductType connection, int code) {

	}

    @Override
    public final void onProductPinResult(ProductType connection, AstStatus status) {

    }

	@Override
	public final void onAstStatusChanged(AstStatus status) {

	}

	@Override
	public final void onResume() {
		
	}

	@Override
	public final void onProductResult(ProductType connection, AstStatus status) {
		
	}

	@Override
	public final void onProductStatusChange(ProductType connection, AstStatus status) {
		
	}
	
	@Override
	public final void onProductStatusCode(ProductType connection,
			AstStatus status, int internalErrorCode) {
		
	}

	@Override
	public final void onAstStatusDetails(AstStatus status,
			List<String> detailedErrorData) {

	}

	@Override
	public final void onProductEvent(ProductType connection, AstStatus status) {
		
	}

	@Override
	public final void onAstEvent(AstStatus status) {
		
	}

	@Override
	public final void onPause() {
		
	}

	@Override
	public final void onAstAction(AstStatus status) {
		
	}

	@Override
	public final void onDestroy() {
		
	}

	@Override
	public final void onAstNotify(AstStatus status) {
		
	}

	@Override
	public final void onSecurityError(String errorPropName, SecurityError errorType) {
		
	}

	@Override
	public final void onStop() {
		
	}
	
	/**
	 * Subclasses forward this to their BrowserHost. The result comes back through
	 * onServerConnection.
	 */
	public abstract void checkServerReachable();
}
