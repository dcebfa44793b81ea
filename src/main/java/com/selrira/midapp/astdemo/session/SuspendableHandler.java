package com.selrira.midapp.astdemo.session;

import app.bridge.model.AsnType;
import app.bridge.model.AstStatus;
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
	 * Every AST callback in this class is final and has an empty body, so subclasses cannot react
	 * to any AST event. Events delivered to a session handler are dropped here.
	 */
	@Override
	public final void onSmartCardStatus(SmartCardStatus status)
	{
		// Unused.
	}

	@Override
	public final void onStarted()
	{
		// Unused.
	}

	/**
	 * onResumed and onPaused are ignored as well, so resume() and suspend() get no confirmation
	 * back through this handler.
	 */
	@Override
	public final void onResumed()
	{
		// Unused.
	}

	/**
	 * Resumes the session and returns the status that call produced, so the caller can check the
	 * outcome.
	 */
	public abstract AstStatus resume();

	@Override
	public final void onDeviceStatusChanged(AstStatus devicestatus)
	{
		// Unused.
	}

	/**
	 * Suspends the session. No status is returned to the caller.
	 */
	public abstract void suspend();

	@Override
	public final void onTimeout()
	{
		// Unused.
	}

	@Override
	public final void onActivateEnd(ProductType product, AstStatus status)
	{
		// Unused.
	}

	@Override
	public final void onPaused()
	{
		// Unused.
	}

	@Override
	public final void onStopped()
	{
		// Unused.
	}

	@Override
	public final void onInitEnd(AstStatus devicestatus)
	{
		// Unused.
	}

	@Override
	public final void onDevicePropertyChanged(PropertySource source, DeviceProperty key, Object value)
	{
		// Unused.
	}

	/**
	 * Always returns null, whatever the key. Because the method is final, no session handler can
	 * supply a configuration value.
	 */
	@Override
	public final Object getConfigValue(ConfigKey key)
	{
		// Unused.
		return null;
	}

	@Override
	public final void onExitEnd(AstStatus status)
	{
		// Unused.
	}

	@Override
	public final void onConnectionStateChanged(ProductType product, ConnectionState connectionState)
	{
		// Unused.
	}

	@Override
	public final void onPairingBegin(ProductType product)
	{
		// Unused.
	}

	@Override
	public final void onPairingEnd(ProductType product, AstStatus status)
	{
		// Unused.
	}

	@Override
	public final void onUnpairingBegin(ProductType product)
	{
		// Unused.
	}

	@Override
	public final void onUnpairingEnd(ProductType product, AstStatus status)
	{
		// Unused.
	}

	@Override
	public final void onVerifyPinBegin(ProductType product, AstStatus status)
	{
		// Unused.
	}

	@Override
	public final void onVerifyPinEnd(ProductType product, AstStatus status, byte[] data, AsnType asntype, int remainingpintries, int deletedpinboxes)
	{
		// Unused.
	}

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
	public final void onConfirmTransactionEnd(ProductType product, AstStatus status, int remainingpintries, int deletedpinboxes)
	{
		// Unused.
	}

	@Override
	public final void onProgressEnd(ProductType product, int progressMessageCode)
	{
		// Unused.
	}

	@Override
	public final void onMessage(ProductType product, String message, Severity severity)
	{
		// Unused.
	}

	@Override
	public final void onPinEvent(ProductType product, PinEvent pinEvent)
	{
		// Unused.
	}

	@Override
	public final void onConnectionStateReported(ProductType product, ConnectionState connectionState)
	{
		// Unused.
	}

	@Override
	public final void onDataToBeSigned(ProductType product, byte[] tbsData)
	{
		// Unused.
	}

	@Override
	public final void onOtpSequence(ProductType product, List<String> otpSequence)
	{
		// Unused.
	}

	@Override
	public final void onOtpEnd(ProductType product, AstStatus status, int currentOtpIdx)
	{
		// Unused.
	}

	@Override
	public final void onProgressStart(ProductType product, int progressMessageCode)
	{
		// Unused.
	}

	@Override
	public final void onProgressUpdate(ProductType product, int progressMessageCode, int maxProgress)
	{
		// Unused.
	}

	@Override
	public final void onProductListUpdated(AstStatus status, List<String> list)
	{
		// Unused.
	}

	@Override
	public final void onProductListReceived(AstStatus status, List<String> list)
	{
		// Unused.
	}

	@Override
	public final void onSecurityError(String message, SecurityError securityError)
	{
		// Unused.
	}

	@Override
	public final void onTransactionCount(AstStatus status, int unitTransactionCount)
	{
		// Unused.
	}

	@Override
	public final void onTransactionData(ProductType product, AstStatus status, String transactionData, String title, int timeout, int deletedPinboxes)
	{
		// Unused.
	}

	@Override
	public final void onConfirmationRequest(ProductType product, String transactionData, ConfirmationType confirmationType)
	{
		// Unused.
	}

	@Override
	public final void onServiceStatusChanged(AstStatus status)
	{
		// Unused.
	}
}
