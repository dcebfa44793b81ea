/*
 * Wraps the host's ServerCallbacks and writes one log entry for each callback before forwarding
 * the same arguments to the current target. The target starts as the host callbacks and can be
 * swapped at run time through setDelegate, while the host callbacks stay reachable through
 * getOriginal. Most entries name the callback and its enum or int arguments. Message texts are
 * reduced to byte counts, while certificates, property values, frames and device lists are shown
 * only as "...". Because logging comes first, an entry is written even when the forwarded call
 * then throws.
 */
package com.selrira.midapp.ast.sdk.sdkapi;

import app.util.FieldClearer;
import app.activation.AppLog;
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

public class LoggingDelegate implements ServerCallbacks {

	/**
	 * Tag taken from this class and passed with every entry written here.
	 */
	private static final String TAG = AppLog.tagOf(LoggingDelegate.class);
	/**
	 * Receives every forwarded call; changed only by setDelegate and never left null unless the
	 * host callbacks were null.
	 */
	private ServerCallbacks delegate;
	/**
	 * Host callbacks fixed at construction; used again whenever setDelegate receives null.
	 */
	private final ServerCallbacks original;

	/**
	 * Wraps the initial callbacks provided by the host and logs each call before forwarding it.
	 *
	 * @param delegate callbacks provided by the host
	 */
	public LoggingDelegate(ServerCallbacks delegate) {
		// original must be assigned first because delegate is initialised from it; a null argument
		// leaves both null, so each callback throws NullPointerException on the forward, after
		// logging.
		this.original = delegate;
		this.delegate = original;
	}

	@Override
	public Object getAppConfigParameter(ConfigKey configkey) {
		// The only callback with a result: it is logged like the others and the target's value is
		// returned unchanged.
		AppLog.LOG.beginEntry(TAG).append("getAppConfigParameter(").append(configkey).append(")").newline();
		return delegate.getAppConfigParameter(configkey);
	}

	@Override
	public void onPinUnblockBegin() {
		// Argument-less callbacks log a fixed text through FieldClearer.logDebug instead of
		// building an entry.
		FieldClearer.logDebug(AppLog.LOG,TAG,"onPinUnblockBegin()");
		delegate.onPinUnblockBegin();
	}

	@Override
	public void appExit(int exitType) {
		// exitType goes through appendValue as a plain int.
		AppLog.LOG.beginEntry(TAG).append("appExit(").appendValue(exitType).append(")").newline();
		delegate.appExit(exitType);
	}

	/**
	 * Changes the delegate to the provided one or back to the original one if null is provided.
	 *
	 * @param delegate the delegate to use from now on to forward calls to (can be null => original callbacks used)
	 */
	public void setDelegate(ServerCallbacks delegate) {
		// Example: setDelegate(x) routes later calls to x; a following setDelegate(null) routes
		// them back to the host callbacks.
		this.delegate = delegate != null ? delegate : original;

	}

	@Override
	public void onTransportPinBegin(SmartCardStatus status) {
		AppLog.LOG.beginEntry(TAG).append("onTransportPinBegin(").append(status).append(")").newline();
		delegate.onTransportPinBegin(status);

	}

	@Override
	public void onInformationAvailable(ClientType clientType, DeviceProperty deviceProperty, Object prop) {
		// The property value is left out of the entry; only client type and property name are
		// shown.
		AppLog.LOG.beginEntry(TAG).append("onInformationAvailable(").append(clientType).append(", ").append(deviceProperty).append(", ...)").newline();
		delegate.onInformationAvailable(clientType,deviceProperty,prop);

	}

	@Override
	public void onActivationBegin(ProductType productType) {
		AppLog.LOG.beginEntry(TAG).append("onActivationBegin(").append(productType).append(")").newline();
		delegate.onActivationBegin(productType);

	}

	@Override
	public void onReport(ProductType productType, int sdkReport) {
		// FieldClearer.beginDebug takes the opening text, the product type and a separator, and
		// returns an entry onto which the remaining values are chained.
		FieldClearer.beginDebug(AppLog.LOG,TAG,"onReport(",productType,", ").appendValue(sdkReport).append(")").newline();
		delegate.onReport(productType,sdkReport);
	}

	@Override
	public void onAlert(ProductType productType, int statusCode, int subCode){
		// Status code and sub-code are written in that order, separated by ", ".
		FieldClearer.beginDebug(AppLog.LOG,TAG,"onAlert(",productType,", ").appendValue(statusCode).append(", ").appendValue(subCode).append(")").newline();
		delegate.onAlert(productType,statusCode,subCode);
	}

	@Override
	public void onServerConnection(ProductType productType, ConnectionState connectionState) {
		FieldClearer.beginDebug(AppLog.LOG,TAG,"onServerConnection(",productType,", ").append(connectionState).append(")").newline();
		delegate.onServerConnection(productType,connectionState);
	}

	@Override
	public void onPinRequiredBegin(ProductType productType, PinEvent pinEvent) {
		FieldClearer.beginDebug(AppLog.LOG,TAG,"onPinRequiredBegin(",productType,", ").append(pinEvent).append(")").newline();
		delegate.onPinRequiredBegin(productType, pinEvent);

	}

	@Override
	public void onPinChangeBegin(ProductType productType, AstStatus status) {
		FieldClearer.beginDebug(AppLog.LOG,TAG,"onPinChangeBegin(",productType,", ").append(status).append(")").newline();
		delegate.onPinChangeBegin(productType, status);
	}

	@Override
	public void onPinChangeEnd(ProductType productType, AstStatus status, int mdlStatus) {
		// Entry order matches the parameters: product, status, then the int status.
		FieldClearer.beginDebug(AppLog.LOG,TAG,"onPinChangeEnd(",productType,", ").append(status).append(", ").appendValue(mdlStatus).append(")").newline();
		delegate.onPinChangeEnd(productType,status,mdlStatus);
	}

	@Override
	public void onSetPropertyEnd(ProductType productType, AstStatus status, int mdlStatus, int csiStatus) {
		// Both int statuses follow the status in parameter order.
		FieldClearer.beginDebug(AppLog.LOG,TAG,"onSetPropertyEnd(",productType,", ").append(status).append(", ").appendValue(mdlStatus).append(", ").appendValue(csiStatus).append(")").newline();
		delegate.onSetPropertyEnd(productType,status,mdlStatus,csiStatus);
	}

	@Override
	public void onLoginEnd(ProductType productType, AstStatus status, String msg, String csiFrame, int pinAttemptsLeft, int pinMinLength) {
		// Only product and status are logged; msg, csiFrame and the PIN counters appear as "...".
		FieldClearer.beginDebug(AppLog.LOG,TAG,"onLoginEnd(",productType,", ").append(status).append(", ...)").newline();
		delegate.onLoginEnd(productType,status,msg,csiFrame,pinAttemptsLeft,pinMinLength);
	}

	@Override
	public void onGetPropertyEnd(ProductType productType, AstStatus status, byte[] propertyValue, AsnType asnType, int originalEncoding, int mdlStatus) {
		// The raw property bytes and their encoding details are not written to the log.
		FieldClearer.beginDebug(AppLog.LOG,TAG,"onGetPropertyEnd(",productType,", ").append(status).append(", ...)").newline();
		delegate.onGetPropertyEnd(productType,status,propertyValue,asnType,originalEncoding,mdlStatus);
	}


	@Override
	public void onTransactionBegin(ProductType productType, String message,ConfirmationType confirm){
		// Byte length in the platform default charset, 0 for a null message; "abc" gives 3, and a
		// character encoded with several bytes counts as several.
		int length=message!=null?message.getBytes()!=null?message.getBytes().length:0:0;
		// Only the length and confirmation type are logged, e.g. "<3 bytes>", never the message
		// text.
		FieldClearer.beginDebug(AppLog.LOG,TAG,"onTransactionBegin(",productType,", <").appendValue(length).append(" bytes>, ").append(confirm).append(")").newline();
		delegate.onTransactionBegin(productType,message,confirm);
	}

	@Override
	public void onDisplayMessage(ProductType productType, String message, Severity severity) {
		// The text is reduced to its byte count, and severity is not included in the entry.
		int length=message!=null?message.getBytes()!=null?message.getBytes().length:0:0;
		FieldClearer.beginDebug(AppLog.LOG,TAG,"onDisplayMessage(",productType,", <").appendValue(length).append(" bytes>)").newline();
		delegate.onDisplayMessage(productType,message,severity);
	}

	@Override
	public void onLoginBegin(ProductType productType, List<String> clientNames) {
		// Joins the names with each one preceded by ", ": ["a","b"] yields ", a, b" and an empty
		// list yields "". A null list throws in the loop, so the target is not called.
		StringBuilder out=new StringBuilder();
		for (String client: clientNames){
			out.append(", ");
			out.append(client);
		}
		// No separator after the product type because the joined string already starts with ", ".
		AppLog.LOG.beginEntry(TAG).append("onLoginBegin(").append( productType).appendValue(out.toString()).append(")").newline();
		delegate.onLoginBegin(productType, clientNames);
	}


	@Override
	public void onCertificateDataAvailable(ProductType productType, byte[] cert) {
		// Certificate bytes are not logged.
		AppLog.LOG.beginEntry(TAG).append("onCertificateDataAvailable(").append(productType).append(", ...)").newline();
		delegate.onCertificateDataAvailable(productType, cert);

	}

	@Override
	public void onRegisterOfflineFunctionsEnd(AstStatus status) {
		AppLog.LOG.beginEntry(TAG).append("onRegisterOfflineFunctionsEnd(").append(status).append(")").newline();
		delegate.onRegisterOfflineFunctionsEnd(status);

	}

	@Override
	public void onPinUnblockEnd(AstStatus astStatus, int mdlStatus) {
		AppLog.LOG.beginEntry(TAG).append("onPinUnblockEnd(").append(astStatus).append(", ").appendValue(mdlStatus).append(")").newline();
		delegate.onPinUnblockEnd(astStatus,mdlStatus);
	}

	@Override
	public void onDeactivateEnd(AstStatus status, List<String> removedClientNames) {
		// Same joining as onLoginBegin: each removed name preceded by ", ", a null list throws
		// before forwarding.
		StringBuilder out=new StringBuilder();
		for (String name: removedClientNames){
			out.append(", ");
			out.append(name);
		}
		// The joined names are written directly after the status through append rather than
		// appendValue.
		AppLog.LOG.beginEntry(TAG).append("onDeactivateEnd(").append(status).append(out.toString()).append(")").newline();
		delegate.onDeactivateEnd(status,removedClientNames);
	}

	@Override
	public void onPropertySynchronization(String key, OwnerType ownerType, PropertySource propertySource, AstStatus status) {
		// key is the one string argument written through appendValue; the rest are enums.
		AppLog.LOG.beginEntry(TAG).append("onPropertySynchronization(").appendValue(key).append(", ").append(ownerType).append(", ").append(propertySource).append(", ").append(status).append(")").newline();
		delegate.onPropertySynchronization(key, ownerType, propertySource, status);

	}

	@Override
	public void onUrlBlocked(String errorUrl, SecurityError error) {
		// The blocked URL passes through appendEscaped before being written.
		AppLog.LOG.beginEntry(TAG).append("onUrlBlocked(").appendEscaped(errorUrl).append(", ").append(error).append(")").newline();
		delegate.onUrlBlocked(errorUrl,error);
	}

	@Override
	public void onInfoHardwareDisplayMessageEnd() {
		FieldClearer.logDebug(AppLog.LOG,TAG,"onInfoHardwareDisplayMessageEnd()");
		delegate.onInfoHardwareDisplayMessageEnd();
	}

	@Override
	public void onTransactionBlockEnd(ProductType productType) {
		AppLog.LOG.beginEntry(TAG).append("onTransactionBlockEnd(").append(productType).append(")").newline();
		delegate.onTransactionBlockEnd(productType);
	}

	@Override
	public void onTransactionBlockBegin(ProductType productType, int type){
		FieldClearer.beginDebug(AppLog.LOG,TAG,"onTransactionBlockBegin(",productType,", ").appendValue(type).append(")").newline();
		delegate.onTransactionBlockBegin(productType,type);
	}

	@Override
	public void onDeviceConnection(ProductType productType, ConnectionState connectionState) {
		FieldClearer.beginDebug(AppLog.LOG,TAG,"onDeviceConnection(",productType,", ").append(connectionState).append(")").newline();
		delegate.onDeviceConnection(productType,connectionState);
	}


	@Override
	public void onActivationEnd(ProductType productType, AstStatus status) {
		FieldClearer.beginDebug(AppLog.LOG,TAG,"onActivationEnd(",productType,", ").append(status).append(")").newline();
		delegate.onActivationEnd(productType, status);
	}

	@Override
	public void onPinRequiredEnd(ProductType productType, AstStatus status, int mdlStatus) {
		FieldClearer.beginDebug(AppLog.LOG,TAG,"onPinRequiredEnd(",productType,", ").append(status).append(", ").appendValue(mdlStatus).append(")").newline();
		delegate.onPinRequiredEnd(productType,status,mdlStatus);
	}

	@Override
	public void onRegisterMessagingEnd(AstStatus status) {
		AppLog.LOG.beginEntry(TAG).append("onRegisterMessagingEnd(").append(status).append(")").newline();
		delegate.onRegisterMessagingEnd(status);
	}

	@Override
	public void onDetectHwDevicesEnd(AstStatus status, List<String> hwDevices) {
		// The detected device list is replaced by "...".
		AppLog.LOG.beginEntry(TAG).append("onDetectHwDevicesEnd(").append(status).append(", ...)").newline();
		delegate.onDetectHwDevicesEnd(status, hwDevices);
	}

	@Override
	public void onBusyBegin() {
		// Busy markers log a bare name without the parentheses the other argument-less callbacks
		// use.
		FieldClearer.logDebug(AppLog.LOG,TAG,"onBusyBegin");
		delegate.onBusyBegin();
	}

	@Override
	public void onTransactionEnd(ProductType productType, AstStatus status) {
		FieldClearer.beginDebug(AppLog.LOG,TAG,"onTransactionEnd(",productType,", ").append(status).append(")").newline();
		delegate.onTransactionEnd(productType,status);

	}

	@Override
	public void onReActivationEnd(AstStatus status) {
		// Forwarded with only the status, after it has been logged.
		AppLog.LOG.beginEntry(TAG).append("onReActivationEnd(").append(status).append(")").newline();
		delegate.onReActivationEnd(status);
	}

	@Override
	public void onInfoHardwareTransactionBegin() {
		FieldClearer.logDebug(AppLog.LOG,TAG,"onInfoHardwareTransactionBegin()");
		delegate.onInfoHardwareTransactionBegin();

	}

	@Override
	public void onGetPropertyBegin(ProductType productType, AstStatus status) {
		// Logged like onSetPropertyBegin: product type followed by status.
		FieldClearer.beginDebug(AppLog.LOG,TAG,"onGetPropertyBegin(",productType,", ").append(status).append(")").newline();
		delegate.onGetPropertyBegin(productType,status);

	}

	@Override
	public void onSetUserIdEnd(AstStatus status) {
		AppLog.LOG.beginEntry(TAG).append("onSetUserIdEnd(").append(status).append(")").newline();
		delegate.onSetUserIdEnd(status);

	}

	@Override
	public void onBusyEnd() {
		FieldClearer.logDebug(AppLog.LOG,TAG,"onBusyEnd");
		delegate.onBusyEnd();

	}

	@Override
	public void onSetPropertyBegin(ProductType productType, AstStatus status) {
		FieldClearer.beginDebug(AppLog.LOG,TAG,"onSetPropertyBegin(",productType,", ").append(status).append(")").newline();
		delegate.onSetPropertyBegin(productType,status);

	}

	@Override
	public void onDisconnectHwDeviceEnd(AstStatus status) {
		AppLog.LOG.beginEntry(TAG).append("onDisconnectHwDeviceEnd(").append(status).append(")").newline();
		delegate.onDisconnectHwDeviceEnd(status);

	}

	@Override
	public void onInfoHardwareTransactionEnd() {
		// Closes the pair opened by onInfoHardwareTransactionBegin; both log fixed texts only.
		FieldClearer.logDebug(AppLog.LOG,TAG,"onInfoHardwareTransactionEnd()");
		delegate.onInfoHardwareTransactionEnd();

	}

	@Override
	public void onConnectHwDeviceEnd(AstStatus status) {
		AppLog.LOG.beginEntry(TAG).append("onConnectHwDeviceEnd(").append(status).append(")").newline();
		delegate.onConnectHwDeviceEnd(status);

	}

	@Override
	public void onInfoHardwareDisplayMessageBegin() {
		FieldClearer.logDebug(AppLog.LOG,TAG,"onInfoHardwareDisplayMessageBegin()");
		delegate.onInfoHardwareDisplayMessageBegin();
	}

	@Override
	public void onTransportPinEnd(AstStatus status) {
		// Matches onTransportPinBegin, which logs the smart-card status instead of this AstStatus.
		AppLog.LOG.beginEntry(TAG).append("onTransportPinEnd(").append(status).append(")").newline();
		delegate.onTransportPinEnd(status);

	}

    /**
     * Returns the callbacks provided by the host.
     *
     * @return the host callbacks
     */
	public ServerCallbacks getOriginal() {
		// Always the constructor argument, regardless of which target setDelegate has set.
		return original;
	}

}
