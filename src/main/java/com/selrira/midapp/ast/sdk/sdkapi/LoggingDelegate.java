package com.selrira.midapp.ast.sdk.sdkapi;

import app.util.FieldClearer;
import app.activation.SdkLog;
import app.bridge.ServerCallbacks;
import app.bridge.model.AsnType;
import app.bridge.model.AstStatus;
import app.bridge.model.ClientType;
import app.bridge.model.ConfigKey;
import app.bridge.model.ConfirmationType;
import app.bridge.model.ConnectionState;
import app.bridge.model.DeviceProperty;
import app.bridge.model.OwnerType;
import app.bridge.model.PinEvent;
import app.bridge.model.ProductType;
import app.bridge.model.PropertySource;
import app.bridge.model.SecurityError;
import app.bridge.model.Severity;
import app.bridge.model.SmartCardStatus;

import java.util.List;

/**
 * Passes each host callback through unchanged after writing one debug line, and the delegate
 * always receives the same arguments. Payloads stay out of the log: message text becomes a byte
 * count, and certificates, property values, login details and device lists show as "...".
 */
public class LoggingDelegate implements ServerCallbacks {

	private static final String TAG = SdkLog.tagOf(LoggingDelegate.class);
	private ServerCallbacks delegate;
	/**
	 * Fixed at construction and used whenever setDelegate is given null, so calls always go either
	 * to a replacement or back to the host callbacks.
	 */
	private final ServerCallbacks original;

	/**
	 * Wraps the initial callbacks provided by the host and logs each call before forwarding it.
	 *
	 * @param delegate callbacks provided by the host
	 */
	public LoggingDelegate(ServerCallbacks delegate) {
		// A null here is stored as is. Every forwarded call would then throw NullPointerException,
		// and so would calls after a later setDelegate(null).
		this.original = delegate;
		this.delegate = original;
	}

	@Override
	public Object getAppConfigParameter(ConfigKey configkey) {
		// Logging always runs before forwarding, so the log shows the call even if the delegate
		// then throws.
		SdkLog.LOG.d(TAG).append("getAppConfigParameter(").append(configkey).append(")").log();
		return delegate.getAppConfigParameter(configkey);
	}

	@Override
	public void onPinUnblockBegin() {
		FieldClearer.logDebug(SdkLog.LOG,TAG,"onPinUnblockBegin()");
		delegate.onPinUnblockBegin();
	}

	@Override
	public void appExit(int exitType) {
		SdkLog.LOG.d(TAG).append("appExit(").appendValue(exitType).append(")").log();
		delegate.appExit(exitType);
	}

	/**
	 * Changes the delegate to the provided one or back to the original one if null is provided.
	 *
	 * @param delegate the delegate to use from now on to forward calls to (can be null => original callbacks used)
	 */
	public void setDelegate(ServerCallbacks delegate) {
		// Null restores the host callbacks rather than clearing the target. The swap only affects
		// calls made after it.
		this.delegate = delegate != null ? delegate : original;

	}

	@Override
	public void onTransportPinBegin(SmartCardStatus status) {
		SdkLog.LOG.d(TAG).append("onTransportPinBegin(").append(status).append(")").log();
		delegate.onTransportPinBegin(status);

	}

	@Override
	public void onInformationAvailable(ClientType clientType, DeviceProperty deviceProperty, Object prop) {
		// prop can be any object, so it is shown only as "..." and its value is not logged.
		SdkLog.LOG.d(TAG).append("onInformationAvailable(").append(clientType).append(", ").append(deviceProperty).append(", ...)").log();
		delegate.onInformationAvailable(clientType,deviceProperty,prop);

	}

	@Override
	public void onActivationBegin(ProductType productType) {
		SdkLog.LOG.d(TAG).append("onActivationBegin(").append(productType).append(")").log();
		delegate.onActivationBegin(productType);

	}

	@Override
	public void onReport(ProductType productType, int sdkReport) {
		FieldClearer.beginDebug(SdkLog.LOG,TAG,"onReport(",productType,", ").appendValue(sdkReport).append(")").log();
		delegate.onReport(productType,sdkReport);
	}

	@Override
	public void onAlert(ProductType productType, int statusCode, int subCode){
		FieldClearer.beginDebug(SdkLog.LOG,TAG,"onAlert(",productType,", ").appendValue(statusCode).append(", ").appendValue(subCode).append(")").log();
		delegate.onAlert(productType,statusCode,subCode);
	}

	@Override
	public void onServerConnection(ProductType productType, ConnectionState connectionState) {
		FieldClearer.beginDebug(SdkLog.LOG,TAG,"onServerConnection(",productType,", ").append(connectionState).append(")").log();
		delegate.onServerConnection(productType,connectionState);
	}

	@Override
	public void onPinRequiredBegin(ProductType productType, PinEvent pinEvent) {
		FieldClearer.beginDebug(SdkLog.LOG,TAG,"onPinRequiredBegin(",productType,", ").append(pinEvent).append(")").log();
		delegate.onPinRequiredBegin(productType, pinEvent);

	}

	@Override
	public void onPinChangeBegin(ProductType productType, AstStatus status) {
		FieldClearer.beginDebug(SdkLog.LOG,TAG,"onPinChangeBegin(",productType,", ").append(status).append(")").log();
		delegate.onPinChangeBegin(productType, status);
	}

	@Override
	public void onPinChangeEnd(ProductType productType, AstStatus status, int mdlStatus) {
		FieldClearer.beginDebug(SdkLog.LOG,TAG,"onPinChangeEnd(",productType,", ").append(status).append(", ").appendValue(mdlStatus).append(")").log();
		delegate.onPinChangeEnd(productType,status,mdlStatus);
	}

	@Override
	public void onSetPropertyEnd(ProductType productType, AstStatus status, int mdlStatus, int csiStatus) {
		FieldClearer.beginDebug(SdkLog.LOG,TAG,"onSetPropertyEnd(",productType,", ").append(status).append(", ").appendValue(mdlStatus).append(", ").appendValue(csiStatus).append(")").log();
		delegate.onSetPropertyEnd(productType,status,mdlStatus,csiStatus);
	}

	@Override
	public void onLoginEnd(ProductType productType, AstStatus status, String msg, String csiFrame, int pinAttemptsLeft, int pinMinLength) {
		// msg, csiFrame, pinAttemptsLeft and pinMinLength are kept out of the log.
		FieldClearer.beginDebug(SdkLog.LOG,TAG,"onLoginEnd(",productType,", ").append(status).append(", ...)").log();
		delegate.onLoginEnd(productType,status,msg,csiFrame,pinAttemptsLeft,pinMinLength);
	}

	@Override
	public void onGetPropertyEnd(ProductType productType, AstStatus status, byte[] propertyValue, AsnType asnType, int originalEncoding, int mdlStatus) {
		// propertyValue and its encoding fields are not logged.
		FieldClearer.beginDebug(SdkLog.LOG,TAG,"onGetPropertyEnd(",productType,", ").append(status).append(", ...)").log();
		delegate.onGetPropertyEnd(productType,status,propertyValue,asnType,originalEncoding,mdlStatus);
	}


	@Override
	public void onTransactionBegin(ProductType productType, String message,ConfirmationType confirm){
		// Only the encoded length is logged, never the text, and a null message counts as 0.
		// getBytes uses the platform charset, so "héllo" is 6 bytes under UTF-8 but 5 under
		// ISO-8859-1.
		int length=message!=null?message.getBytes()!=null?message.getBytes().length:0:0;
		FieldClearer.beginDebug(SdkLog.LOG,TAG,"onTransactionBegin(",productType,", <").appendValue(length).append(" bytes>, ").append(confirm).append(")").log();
		delegate.onTransactionBegin(productType,message,confirm);
	}

	@Override
	public void onDisplayMessage(ProductType productType, String message, Severity severity) {
		// Same rule as onTransactionBegin: the text is reduced to its byte length, and severity is
		// left out.
		int length=message!=null?message.getBytes()!=null?message.getBytes().length:0:0;
		FieldClearer.beginDebug(SdkLog.LOG,TAG,"onDisplayMessage(",productType,", <").appendValue(length).append(" bytes>)").log();
		delegate.onDisplayMessage(productType,message,severity);
	}

	@Override
	public void onLoginBegin(ProductType productType, List<String> clientNames) {
		StringBuilder out=new StringBuilder();
		// Each name gets a leading ", " so the list reads on after productType: names a and b give
		// ", a, b". A null list throws before the delegate is called.
		for (String client: clientNames){
			out.append(", ");
			out.append(client);
		}
		SdkLog.LOG.d(TAG).append("onLoginBegin(").append( productType).appendValue(out.toString()).append(")").log();
		delegate.onLoginBegin(productType, clientNames);
	}


	@Override
	public void onCertificateDataAvailable(ProductType productType, byte[] cert) {
		// Certificate bytes are not written to the log.
		SdkLog.LOG.d(TAG).append("onCertificateDataAvailable(").append(productType).append(", ...)").log();
		delegate.onCertificateDataAvailable(productType, cert);

	}

	@Override
	public void onRegisterOfflineFunctionsEnd(AstStatus status) {
		SdkLog.LOG.d(TAG).append("onRegisterOfflineFunctionsEnd(").append(status).append(")").log();
		delegate.onRegisterOfflineFunctionsEnd(status);

	}

	@Override
	public void onPinUnblockEnd(AstStatus astStatus, int mdlStatus) {
		SdkLog.LOG.d(TAG).append("onPinUnblockEnd(").append(astStatus).append(", ").appendValue(mdlStatus).append(")").log();
		delegate.onPinUnblockEnd(astStatus,mdlStatus);
	}

	@Override
	public void onDeactivateEnd(AstStatus status, List<String> removedClientNames) {
		StringBuilder out=new StringBuilder();
		// Same joining as onLoginBegin. A null list throws before forwarding, and an empty one
		// adds nothing after the status.
		for (String name: removedClientNames){
			out.append(", ");
			out.append(name);
		}
		SdkLog.LOG.d(TAG).append("onDeactivateEnd(").append(status).append(out.toString()).append(")").log();
		delegate.onDeactivateEnd(status,removedClientNames);
	}

	@Override
	public void onPropertySynchronization(String key, OwnerType ownerType, PropertySource propertySource, AstStatus status) {
		SdkLog.LOG.d(TAG).append("onPropertySynchronization(").appendValue(key).append(", ").append(ownerType).append(", ").append(propertySource).append(", ").append(status).append(")").log();
		delegate.onPropertySynchronization(key, ownerType, propertySource, status);

	}

	@Override
	public void onUrlBlocked(String errorUrl, SecurityError error) {
		SdkLog.LOG.d(TAG).append("onUrlBlocked(").appendUrl(errorUrl).append(", ").append(error).append(")").log();
		delegate.onUrlBlocked(errorUrl,error);
	}

	@Override
	public void onInfoHardwareDisplayMessageEnd() {
		FieldClearer.logDebug(SdkLog.LOG,TAG,"onInfoHardwareDisplayMessageEnd()");
		delegate.onInfoHardwareDisplayMessageEnd();
	}

	@Override
	public void onTransactionBlockEnd(ProductType productType) {
		SdkLog.LOG.d(TAG).append("onTransactionBlockEnd(").append(productType).append(")").log();
		delegate.onTransactionBlockEnd(productType);
	}

	@Override
	public void onTransactionBlockBegin(ProductType productType, int type){
		FieldClearer.beginDebug(SdkLog.LOG,TAG,"onTransactionBlockBegin(",productType,", ").appendValue(type).append(")").log();
		delegate.onTransactionBlockBegin(productType,type);
	}

	@Override
	public void onDeviceConnection(ProductType productType, ConnectionState connectionState) {
		FieldClearer.beginDebug(SdkLog.LOG,TAG,"onDeviceConnection(",productType,", ").append(connectionState).append(")").log();
		delegate.onDeviceConnection(productType,connectionState);
	}


	@Override
	public void onActivationEnd(ProductType productType, AstStatus status) {
		FieldClearer.beginDebug(SdkLog.LOG,TAG,"onActivationEnd(",productType,", ").append(status).append(")").log();
		delegate.onActivationEnd(productType, status);
	}

	@Override
	public void onPinRequiredEnd(ProductType productType, AstStatus status, int mdlStatus) {
		FieldClearer.beginDebug(SdkLog.LOG,TAG,"onPinRequiredEnd(",productType,", ").append(status).append(", ").appendValue(mdlStatus).append(")").log();
		delegate.onPinRequiredEnd(productType,status,mdlStatus);
	}

	@Override
	public void onRegisterMessagingEnd(AstStatus status) {
		SdkLog.LOG.d(TAG).append("onRegisterMessagingEnd(").append(status).append(")").log();
		delegate.onRegisterMessagingEnd(status);
	}

	@Override
	public void onDetectHwDevicesEnd(AstStatus status, List<String> hwDevices) {
		// Device names are left out here, unlike client names in onLoginBegin and onDeactivateEnd.
		SdkLog.LOG.d(TAG).append("onDetectHwDevicesEnd(").append(status).append(", ...)").log();
		delegate.onDetectHwDevicesEnd(status, hwDevices);
	}

	@Override
	public void onBusyBegin() {
		FieldClearer.logDebug(SdkLog.LOG,TAG,"onBusyBegin");
		delegate.onBusyBegin();
	}

	@Override
	public void onTransactionEnd(ProductType productType, AstStatus status) {
		FieldClearer.beginDebug(SdkLog.LOG,TAG,"onTransactionEnd(",productType,", ").append(status).append(")").log();
		delegate.onTransactionEnd(productType,status);

	}

	@Override
	public void onReActivationEnd(AstStatus status) {
		SdkLog.LOG.d(TAG).append("onReActivationEnd(").append(status).append(")").log();
		delegate.onReActivationEnd(status);
	}

	@Override
	public void onInfoHardwareTransactionBegin() {
		FieldClearer.logDebug(SdkLog.LOG,TAG,"onInfoHardwareTransactionBegin()");
		delegate.onInfoHardwareTransactionBegin();

	}

	@Override
	public void onGetPropertyBegin(ProductType productType, AstStatus status) {
		FieldClearer.beginDebug(SdkLog.LOG,TAG,"onGetPropertyBegin(",productType,", ").append(status).append(")").log();
		delegate.onGetPropertyBegin(productType,status);

	}

	@Override
	public void onSetUserIdEnd(AstStatus status) {
		SdkLog.LOG.d(TAG).append("onSetUserIdEnd(").append(status).append(")").log();
		delegate.onSetUserIdEnd(status);

	}

	@Override
	public void onBusyEnd() {
		FieldClearer.logDebug(SdkLog.LOG,TAG,"onBusyEnd");
		delegate.onBusyEnd();

	}

	@Override
	public void onSetPropertyBegin(ProductType productType, AstStatus status) {
		FieldClearer.beginDebug(SdkLog.LOG,TAG,"onSetPropertyBegin(",productType,", ").append(status).append(")").log();
		delegate.onSetPropertyBegin(productType,status);

	}

	@Override
	public void onDisconnectHwDeviceEnd(AstStatus status) {
		SdkLog.LOG.d(TAG).append("onDisconnectHwDeviceEnd(").append(status).append(")").log();
		delegate.onDisconnectHwDeviceEnd(status);

	}

	@Override
	public void onInfoHardwareTransactionEnd() {
		FieldClearer.logDebug(SdkLog.LOG,TAG,"onInfoHardwareTransactionEnd()");
		delegate.onInfoHardwareTransactionEnd();

	}

	@Override
	public void onConnectHwDeviceEnd(AstStatus status) {
		SdkLog.LOG.d(TAG).append("onConnectHwDeviceEnd(").append(status).append(")").log();
		delegate.onConnectHwDeviceEnd(status);

	}

	@Override
	public void onInfoHardwareDisplayMessageBegin() {
		FieldClearer.logDebug(SdkLog.LOG,TAG,"onInfoHardwareDisplayMessageBegin()");
		delegate.onInfoHardwareDisplayMessageBegin();
	}

	@Override
	public void onTransportPinEnd(AstStatus status) {
		SdkLog.LOG.d(TAG).append("onTransportPinEnd(").append(status).append(")").log();
		delegate.onTransportPinEnd(status);

	}

    /**
     * Returns the callbacks provided by the host.
     *
     * @return the host callbacks
     */
	public ServerCallbacks getOriginal() {
		return original;
	}

}
