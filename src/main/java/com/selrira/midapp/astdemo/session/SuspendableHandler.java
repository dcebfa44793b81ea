/*
 * Serves as a base for handlers that only pause and resume a session: resume and suspend are
 * abstract, and every callback inherited from BaseCallback is an empty final method.
 * getAppConfigParameter answers null for every key. A subclass therefore cannot be used to observe
 * activation, PIN, login, transaction or device events. It can only forward the two session calls,
 * as SessionHandler does.
 */
package com.selrira.midapp.astdemo.session;

import app.bridge.model.AsnType;
import app.bridge.model.AstStatus;
import app.bridge.model.ClientType;
import app.bridge.model.ConfigKey;
import app.bridge.model.ConfirmationType;
import app.bridge.model.ConnectionState;
import app.bridge.model.DeviceProperty;
import app.bridge.model.PinEvent;
import app.bridge.model.ProductType;
import app.bridge.model.PropertySource;
import app.bridge.model.SecurityError;
import app.bridge.model.Severity;
import app.bridge.model.SmartCardStatus;

import com.selrira.midapp.astdemo.callback.BaseCallback;

import java.util.List;

/**
 * Base for session handlers: every callback is ignored, subclasses only resume and suspend the session.
 */
public abstract class SuspendableHandler extends BaseCallback
{

	/**
	 * Final and empty, like every callback here, so that a subclass cannot change how events reach
	 * this handler.
	 */
	@Override
	public final void onTransportPinBegin(SmartCardStatus status)
	{
		// Unused.
	}

	@Override
	public final void onBusyBegin()
	{
		// Unused.
	}

	@Override
	public final void onBusyEnd()
	{
		// Unused.
	}

	/**
	 * Returns the status of the resume attempt; SessionHandler passes through the service's
	 * result.
	 */
	public abstract AstStatus resume();

	@Override
	public final void onReActivationEnd(AstStatus devicestatus)
	{
		// Unused.
	}

	/**
	 * Returns nothing, so a caller gets no status back for a suspend.
	 */
	public abstract void suspend();

	@Override
	public final void onPinUnblockBegin()
	{
		// Unused.
	}

	@Override
	public final void onActivationEnd(ProductType product, AstStatus status)
	{
		// Unused.
	}

	@Override
	public final void onInfoHardwareTransactionBegin()
	{
		// Unused.
	}

	@Override
	public final void onInfoHardwareDisplayMessageBegin()
	{
		// Unused.
	}

	@Override
	public final void onDisconnectHwDeviceEnd(AstStatus devicestatus)
	{
		// Unused.
	}

	@Override
	public final void onInformationAvailable(ClientType source, DeviceProperty key, Object value)
	{
		// Unused.
	}

	/**
	 * Returns null for any key, so this handler contributes no configuration.
	 */
	@Override
	public final Object getAppConfigParameter(ConfigKey key)
	{
		// Unused.
		return null;
	}

	@Override
	public final void onConnectHwDeviceEnd(AstStatus status)
	{
		// Unused.
	}

	@Override
	public final void onServerConnection(ProductType product, ConnectionState connectionState)
	{
		// Unused.
	}

	@Override
	public final void onActivationBegin(ProductType product)
	{
		// Unused.
	}

	@Override
	public final void onTransactionEnd(ProductType product, AstStatus status)
	{
		// Unused.
	}

	@Override
	public final void onTransactionBlockEnd(ProductType product)
	{
		// Unused.
	}

	@Override
	public final void onGetPropertyBegin(ProductType product, AstStatus status)
	{
		// Unused.
	}

	@Override
	public final void onSetPropertyBegin(ProductType product, AstStatus status)
	{
		// Unused.
	}

	@Override
	public final void onGetPropertyEnd(ProductType product, AstStatus status, byte[] data, AsnType asntype, int remainingpintries, int deletedpinboxes)
	{
		// Unused.
	}

	/**
	 * PIN change events are dropped here; they are handled by the PIN change handlers instead.
	 */
	@Override
	public final void onPinChangeBegin(ProductType product, AstStatus status)
	{
		// Unused.
	}

	@Override
	public final void onPinChangeEnd(ProductType product, AstStatus status, int remainingpintries)
	{
		// Unused.
	}

	@Override
	public final void onSetPropertyEnd(ProductType product, AstStatus status, int remainingpintries, int deletedpinboxes)
	{
		// Unused.
	}

	@Override
	public final void onReport(ProductType product, int progressMessageCode)
	{
		// Unused.
	}

	@Override
	public final void onDisplayMessage(ProductType product, String message, Severity severity)
	{
		// Unused.
	}

	@Override
	public final void onPinRequiredBegin(ProductType product, PinEvent pinEvent)
	{
		// Unused.
	}

	@Override
	public final void onDeviceConnection(ProductType product, ConnectionState connectionState)
	{
		// Unused.
	}

	@Override
	public final void onCertificateDataAvailable(ProductType product, byte[] tbsData)
	{
		// Unused.
	}

	@Override
	public final void onLoginBegin(ProductType product, List<String> otpSequence)
	{
		// Unused.
	}

	/**
	 * Ignored; a session handler does not track PIN entry progress.
	 */
	@Override
	public final void onPinRequiredEnd(ProductType product, AstStatus status, int currentOtpIdx)
	{
		// Unused.
	}

	@Override
	public final void onTransactionBlockBegin(ProductType product, int progressMessageCode)
	{
		// Unused.
	}

	@Override
	public final void onAlert(ProductType product, int progressMessageCode, int maxProgress)
	{
		// Unused.
	}

	@Override
	public final void onDeactivateEnd(AstStatus status, List<String> list)
	{
		// Unused.
	}

	@Override
	public final void onDetectHwDevicesEnd(AstStatus status, List<String> list)
	{
		// Unused.
	}

	@Override
	public final void onUrlBlocked(String message, SecurityError securityError)
	{
		// Unused.
	}

	@Override
	public final void onPinUnblockEnd(AstStatus status, int unitTransactionCount)
	{
		// Unused.
	}

	/**
	 * Login results are not recorded, so resume and suspend do not depend on login state held
	 * here.
	 */
	@Override
	public final void onLoginEnd(ProductType product, AstStatus status, String transactionData, String title, int timeout, int deletedPinboxes)
	{
		// Unused.
	}

	@Override
	public final void onTransactionBegin(ProductType product, String transactionData, ConfirmationType confirmationType)
	{
		// Unused.
	}

	/**
	 * The last callback is empty as well; a subclass adds behaviour only through resume and
	 * suspend.
	 */
	@Override
	public final void onTransportPinEnd(AstStatus status)
	{
		// Unused.
	}
}
