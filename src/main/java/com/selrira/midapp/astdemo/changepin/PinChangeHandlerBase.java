/*
 * Gives PIN change handlers a base callback that leaves only the PIN change flow to subclasses:
 * onPinChangeBegin, onPinChangeEnd, doPinChange and doPinChangeRequest are abstract, and every
 * other callback inherited from BaseCallback is sealed as an empty final method. In the
 * subclasses, doPinChangeRequest records the product and starts the change through the service.
 * onPinChangeBegin then opens or re-enables the PIN change screen, doPinChange sends the entered
 * PINs, and onPinChangeEnd reports the outcome in a dialog. The final no-ops mean a subclass
 * cannot react to login, transaction, property or device events by overriding them.
 */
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
import app.bridge.model.ClientType;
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
	 * Re-declared abstract so that every subclass must handle it; in the subclasses a status of OK
	 * opens the PIN change screen, or enables its button if that screen is already open, and any
	 * other status shows an invalid-state alert.
	 */
	@Override
	public abstract void onPinChangeBegin(ProductType productType, AstStatus index);

    /**
     * noPinTries is shown to the user on INVALID_PIN only when it is above zero; at zero the
     * subclasses show the maximum-retries message instead.
     */
    @Override
    public abstract void onPinChangeEnd(ProductType productType, AstStatus status, int noPinTries);


	/**
	 * Declared final, like the other empty callbacks below, so that a subclass cannot start
	 * handling this event by accident.
	 */
	@Override
	public final void onCertificateDataAvailable(ProductType productType,  byte[] data)
	{
		// Unused
	}

    /**
     * Answers null for every key, so the base supplies no configuration values of its own.
     */
    @Override
    public final Object getAppConfigParameter(ConfigKey key)
    {
        return null;
    }

	@Override
	public final void onDisplayMessage(ProductType productType, String word, Severity severity)
	{
		// Unused
	}

	/**
	 * PIN entry outside a PIN change is ignored here; only the onPinChange pair reaches the
	 * subclasses.
	 */
	@Override
	public final void onPinRequiredBegin(ProductType productType, PinEvent pinEvent)
	{
		// Unused.
	}

    @Override
    public final void onServerConnection(ProductType productType, ConnectionState connectionState)
    {// Unused.
    }

    @Override
    public final void onDeviceConnection(ProductType productType, ConnectionState connectionState)
    {// Unused.
    }

    @Override
    public final void onPinRequiredEnd(ProductType productType, AstStatus status, int indexTrx)
    {
        // Unused
    }

	@Override
	public final void onLoginEnd(ProductType productType, AstStatus status, String word, String transactionMin, int trxIdx, int maxTransactions)
	{
		// Unused
	}

    @Override
    public final void onTransactionBegin(ProductType productType, String word, ConfirmationType confirmationType)
    {
        //Unused
    }

    @Override
    public final void onActivationEnd(ProductType productType, AstStatus status)
    {
        // Unused
    }

    @Override
    public final void onLoginBegin(ProductType productType, List<String> list)
    {
        //Unused
    }

    @Override
    public final void onGetPropertyBegin(ProductType productType, AstStatus status)
    { //Unused
    }

    @Override
    public final void onGetPropertyEnd(ProductType productType, AstStatus status, byte[] enc_response, AsnType asnType, int retries, int retriesDeleted)
    {
        //Unused
    }

    @Override
    public final void onSetPropertyEnd(ProductType productType, AstStatus status, int retries, int retriesDeleted)
    {
        //Unused
    }

    @Override
    public final void onTransactionEnd(ProductType productType, AstStatus status)
    {
        // Unused
    }

	/**
	 * Hardware device detection results are dropped; this handler does not keep device lists.
	 */
	@Override
	public final void onDetectHwDevicesEnd(AstStatus status, List<String> productIds)
	{
		// Unused.
	}

    @Override
    public final void onDeactivateEnd(AstStatus status, List<String> productIds)
    {
        // Unused
    }

	@Override
	public final void onInformationAvailable(ClientType hint, DeviceProperty key, Object value)
	{
		// Unused.
	}

	@Override
	public final void onTransportPinBegin(SmartCardStatus driverStatus)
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
	public final void onActivationBegin(ProductType productType)
	{
		// Unused.
	}

	@Override
	public final void onTransactionBlockEnd(ProductType productType)
	{
		// Unused.
	}

	@Override
	public final void onTransactionBlockBegin(ProductType productType, int productname)
	{
		// Unused.
	}

	@Override
	public final void onReport(ProductType productType, int productname)
	{
		// Unused.
	}

	@Override
	public final void onAlert(ProductType productType, int productname, int code)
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
	 * Unblock results are ignored, so a blocked PIN after repeated INVALID_PIN results is not
	 * handled by this class.
	 */
	@Override
	public final void onPinUnblockEnd(AstStatus status, int unitsAvailable)
	{
		// Unused.
	}

	@Override
	public final void onPinUnblockBegin()
	{
		// Unused.
	}

	@Override
	public final void onSetPropertyBegin(ProductType productType, AstStatus status)
	{
		// Unused.
	}

	@Override
	public final void onUrlBlocked(String devicepath, SecurityError securityError)
	{
		// Unused.
	}

	@Override
	public final void onReActivationEnd(AstStatus devicestatus)
	{
		// Unused.
	}

	@Override
	public final void onDisconnectHwDeviceEnd(AstStatus devicestatus)
	{
		// Unused.
	}

	@Override
	public final void onConnectHwDeviceEnd(AstStatus devicestatus)
	{
		// Unused.
	}

    @Override
	public final void onTransportPinEnd(AstStatus devicestatus)
	{
		// Unused.
	}

    /**
     * In the subclasses a null currentPin becomes an empty array, and a null newPin sends the
     * current PIN as both values; for example, ("1234", null) passes 1234 twice.
     */
    public abstract void doPinChange(DialogResult result, String currentPin, String newPin);

    /**
     * Subclasses store productType before forwarding it, so a later doPinChange and the
     * INVALID_PIN retry address the same product.
     */
    public abstract void doPinChangeRequest(ProductType productType);
}
