package com.selrira.midapp.astdemo.changepin;

import app.bridge.model.AsnType;
import app.bridge.model.AstStatus;
import app.bridge.model.ConfigKey;
import app.bridge.model.ConfirmationType;
import app.bridge.model.ConnectionState;
import app.bridge.model.DeviceProperty;
import app.bridge.model.DialogResult;
import app.bridge.model.PinEvent;
import app.bridge.model.ProductType;
import app.bridge.model.PropertySource;
import app.bridge.model.SecurityError;
import app.bridge.model.Severity;
import app.bridge.model.SmartCardStatus;

import com.selrira.midapp.astdemo.callback.BaseCallback;

import java.util.List;

/**
 * Base for PIN change handlers: only the PIN change callbacks are left to subclasses,
 * every other callback is ignored.
 */
public abstract class PinChangeHandlerBase extends BaseCallback
{

	/**
	 * Subclasses must implement both PIN change callbacks. They are the only AST events this base
	 * passes on.
	 */
	@Override
	public abstract void onPinChangeBegin(ProductType productType, AstStatus index);

    @Override
    public abstract void onPinChangeEnd(ProductType productType, AstStatus status, int noPinTries);


	/**
	 * From here on, each callback is final with an empty body. A subclass that needs PIN verify,
	 * OTP or other events cannot get them by overriding through this base.
	 */
	@Override
	public final void onDataToBeSigned(ProductType productType,  byte[] data)
	{
		// Unused
	}

    /**
     * Always returns null, whatever the key. Because it is final, no PIN change handler can
     * provide configuration values.
     */
    @Override
    public final Object getConfigValue(ConfigKey key)
    {
        return null;
    }

	@Override
	public final void onMessage(ProductType productType, String word, Severity severity)
	{
		// Unused
	}

	@Override
	public final void onPinEvent(ProductType productType, PinEvent pinEvent)
	{
		// Unused.
	}

    @Override
    public final void onConnectionStateChanged(ProductType productType, ConnectionState connectionState)
    {// Unused.
    }

    @Override
    public final void onConnectionStateReported(ProductType productType, ConnectionState connectionState)
    {// Unused.
    }

    @Override
    public final void onOtpEnd(ProductType productType, AstStatus status, int indexTrx)
    {
        // Unused
    }

	@Override
	public final void onTransactionData(ProductType productType, AstStatus status, String word, String transactionMin, int trxIdx, int maxTransactions)
	{
		// Unused
	}

    @Override
    public final void onConfirmationRequest(ProductType productType, String word, ConfirmationType confirmationType)
    {
        //Unused
    }

    @Override
    public final void onActivateEnd(ProductType productType, AstStatus status)
    {
        // Unused
    }

    @Override
    public final void onOtpSequence(ProductType productType, List<String> list)
    {
        //Unused
    }

    /**
     * PIN verify results are ignored even though they carry retry counts. Only the count from
     * onPinChangeEnd reaches a subclass.
     */
    @Override
    public final void onVerifyPinBegin(ProductType productType, AstStatus status)
    { //Unused
    }

    @Override
    public final void onVerifyPinEnd(ProductType productType, AstStatus status, byte[] enc_response, AsnType asnType, int retries, int retriesDeleted)
    {
        //Unused
    }

    @Override
    public final void onConfirmTransactionEnd(ProductType productType, AstStatus status, int retries, int retriesDeleted)
    {
        //Unused
    }

    @Override
    public final void onUnpairingEnd(ProductType productType, AstStatus status)
    {
        // Unused
    }

	@Override
	public final void onProductListReceived(AstStatus status, List<String> productIds)
	{
		// Unused.
	}

    @Override
    public final void onProductListUpdated(AstStatus status, List<String> productIds)
    {
        // Unused
    }

	@Override
	public final void onDevicePropertyChanged(PropertySource hint, DeviceProperty key, Object value)
	{
		// Unused.
	}

	@Override
	public final void onSmartCardStatus(SmartCardStatus driverStatus)
	{
		// Unused.
	}


	@Override
	public final void onPaused()
	{
		// Unused.
	}

	@Override
	public final void onResumed()
	{
		// Unused.
	}

	@Override
	public final void onPairingBegin(ProductType productType)
	{
		// Unused.
	}

	@Override
	public final void onUnpairingBegin(ProductType productType)
	{
		// Unused.
	}

	@Override
	public final void onProgressEnd(ProductType productType, int productname)
	{
		// Unused.
	}

	@Override
	public final void onProgressStart(ProductType productType, int productname)
	{
		// Unused.
	}

	@Override
	public final void onProgressUpdate(ProductType productType, int productname, int code)
	{
		// Unused.
	}

	@Override
	public final void onStarted()
	{
		// Unused.
	}

	@Override
	public final void onStopped()
	{
		// Unused.
	}

	@Override
	public final void onTransactionCount(AstStatus status, int unitsAvailable)
	{
		// Unused.
	}

	@Override
	public final void onTimeout()
	{
		// Unused.
	}

	@Override
	public final void onPairingEnd(ProductType productType, AstStatus status)
	{
		// Unused.
	}

	@Override
	public final void onSecurityError(String devicepath, SecurityError securityError)
	{
		// Unused.
	}

	@Override
	public final void onInitEnd(AstStatus devicestatus)
	{
		// Unused.
	}

	@Override
	public final void onServiceStatusChanged(AstStatus devicestatus)
	{
		// Unused.
	}

	@Override
	public final void onDeviceStatusChanged(AstStatus devicestatus)
	{
		// Unused.
	}

    @Override
	public final void onExitEnd(AstStatus devicestatus)
	{
		// Unused.
	}

    /**
     * Sends the user's entry for a running PIN change. The subclasses here treat a null currentPin
     * as empty and a null newPin as a repeat of currentPin.
     */
    public abstract void doPinChange(DialogResult result, String currentPin, String newPin);

    /**
     * Starts a PIN change for the given product. The subclasses store the product so that later
     * changePin calls and retries target it.
     */
    public abstract void doPinChangeRequest(ProductType productType);
}
