package app.activation;

import app.bridge.OperationListener;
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
import app.bridge.model.UpdateStatus;
import app.bridge.model.UpdaterType;

import java.util.List;

/**
 * Default delegate implementation.
 *
 * <p>
 * This abstract implementation supports both the {@link ServerCallbacks} and {@link OperationListener} interfaces
 * by forwarding every call to the respective target, to mitigate boilerplate code.
 * </p>
 */
public abstract class DelegatingHandler implements ServerCallbacks, OperationListener {
	/** Default target to delegate to. */
	protected final ServerCallbacks delegate;

	/** Updatable target object. */
	protected OperationListener target;

	/**
	 * Constructor.
	 *
	 * @param _delegate - The default delegate.
	 */
	protected DelegatingHandler(final ServerCallbacks _delegate) {
		// This constructor leaves target unset. A subclass must assign it before any update
		// callback arrives, because those calls go to target.
		super();
		this.delegate = _delegate;
	}

	/**
	 * Constructor.
	 *
	 * @param _delegate - The default delegate.
	 * @param _forwarder - The related forwarder.
	 */
	protected DelegatingHandler(final ServerCallbacks _delegate, final CallbackForwarder _forwarder) {
		super();
		this.delegate = _delegate;

		// With a null forwarder, target stays null, as with the single-argument constructor.
		if (_forwarder != null) {
			// Takes the forwarder's default delegate, not its current target. A target later set
			// on the forwarder through setTarget is not followed here.
			this.target = _forwarder.getDelegate();
		}
	}

	/** @see ServerCallbacks#getAppConfigParameter(ConfigKey) */
	@Override
	public Object getAppConfigParameter(final ConfigKey _key) {
		// The only ServerCallbacks method here that returns a value. The delegate's answer is
		// returned unchanged.
		return delegate.getAppConfigParameter(_key);
	}

	/** @see ServerCallbacks#onPinUnblockBegin() */
	@Override
	public void onPinUnblockBegin() {
		// Lifecycle notifications pass straight through. A subclass overrides single methods to
		// intercept them and calls super to keep forwarding.
		delegate.onPinUnblockBegin();
	}

	/** @see ServerCallbacks#appExit(int) */
	@Override
	public void appExit(final int _absoluteTime) {
		delegate.appExit(_absoluteTime);
	}

	/** @see ServerCallbacks#onTransportPinBegin(SmartCardStatus) */
	@Override
	public void onTransportPinBegin(final SmartCardStatus status) {
		delegate.onTransportPinBegin(status);
	}

	/** @see ServerCallbacks#onInformationAvailable(ClientType, DeviceProperty, Object) */
	@Override
	public void onInformationAvailable(final ClientType _clientType, final DeviceProperty _deviceAttribute, final Object _propertyValue) {
		delegate.onInformationAvailable(_clientType, _deviceAttribute, _propertyValue);
	}

	/** @see ServerCallbacks#onActivationBegin(ProductType) */
	@Override
	public void onActivationBegin(final ProductType _type) {
		delegate.onActivationBegin(_type);
	}

	/** @see ServerCallbacks#onReport(ProductType, int) */
	@Override
	public void onReport(final ProductType _type, final int _error) {
		// Error codes are forwarded as plain ints with no mapping, unlike onTransactionBlockBegin,
		// which goes to its own delegate method.
		delegate.onReport(_type, _error);
	}

	/** @see ServerCallbacks#onAlert(ProductType, int, int) */
	@Override
	public void onAlert(final ProductType _type, final int _method, final int _timeout) {
		delegate.onAlert(_type, _method, _timeout);
	}

	/** @see ServerCallbacks#onServerConnection(ProductType, ConnectionState) */
	@Override
	public void onServerConnection(final ProductType _type, final ConnectionState _state) {
		// This and onDeviceConnection are separate delegate methods. Each is forwarded only
		// to its own counterpart.
		delegate.onServerConnection(_type, _state);
	}

	/** @see ServerCallbacks#onPinRequiredBegin(ProductType, PinEvent) */
	@Override
	public void onPinRequiredBegin(final ProductType _type, final PinEvent _event) {
		delegate.onPinRequiredBegin(_type, _event);
	}

	/** @see ServerCallbacks#onPinChangeBegin(ProductType, AstStatus) */
	@Override
	public void onPinChangeBegin(final ProductType _type, final app.bridge.model.AstStatus _status) {
		// The fully qualified type is the same AstStatus as the imported one.
		delegate.onPinChangeBegin(_type, _status);
	}

	/** @see ServerCallbacks#onPinChangeEnd(ProductType, AstStatus, int) */
	@Override
	public void onPinChangeEnd(final ProductType _type, final app.bridge.model.AstStatus _status, final int _data) {
		delegate.onPinChangeEnd(_type, _status, _data);
	}

	/** @see ServerCallbacks#onSetPropertyEnd(ProductType, AstStatus, int, int) */
	@Override
	public void onSetPropertyEnd(final ProductType _type, final AstStatus _status, final int _currentValue, final int _maxValue) {
		delegate.onSetPropertyEnd(_type, _status, _currentValue, _maxValue);
	}

	/** @see ServerCallbacks#onLoginEnd(ProductType, AstStatus, String, String, int, int) */
	@Override
	public void onLoginEnd(final ProductType _type, final AstStatus _status, final String _major, final String _minor, final int _total, final int _current) {
		delegate.onLoginEnd(_type, _status, _major, _minor, _total, _current);
	}

	/**
	 * @see OperationListener#onUpdateInformationAvailable(ProductType, AstStatus, String, String, UpdaterType, int)
	 */
	@Override
	public void onUpdateInformationAvailable(final ProductType _type, final AstStatus _status, final String _major, final String _minor, final UpdaterType _updaterType, final int _seconds) {
		// Only this, onOpenInfoUrlEnd and onUpdateBegin go to target. Every ServerCallbacks method
		// goes to delegate.
		target.onUpdateInformationAvailable(_type, _status, _major, _minor, _updaterType, _seconds);
	}

	/** @see ServerCallbacks#onGetPropertyEnd(ProductType, AstStatus, byte[], AsnType, int, int) */
	@Override
	public void onGetPropertyEnd(final ProductType _type, final AstStatus _status, final byte[] _certificate, final AsnType _asnType, final int _keyLength, final int _pinLength) {
		// The certificate array is handed on as the same reference. No copy is made here.
		delegate.onGetPropertyEnd(_type, _status, _certificate, _asnType, _keyLength, _pinLength);
	}

	/** @see OperationListener#onOpenInfoUrlEnd(ProductType, UpdateStatus) */
	@Override
	public void onOpenInfoUrlEnd(final ProductType _type, final UpdateStatus _state) {
		// Routed to target, like the other update callbacks.
		target.onOpenInfoUrlEnd(_type, _state);
	}

	/** @see ServerCallbacks#onTransactionBegin(ProductType, String, ConfirmationType) */
	@Override
	public void onTransactionBegin(final ProductType _type, final String _message, final ConfirmationType _type2) {
		delegate.onTransactionBegin(_type, _message, _type2);
	}

	/** @see ServerCallbacks#onDisplayMessage(ProductType, String, Severity) */
	@Override
	public void onDisplayMessage(final ProductType product, final String _message, final Severity _status) {
		delegate.onDisplayMessage(product, _message, _status);
	}

	/** @see ServerCallbacks#onLoginBegin(ProductType, List) */
	@Override
	public void onLoginBegin(final ProductType _type, final List<String> _identities) {
		// The identities list is passed on as received, with no copy or filtering.
		delegate.onLoginBegin(_type, _identities);
	}

	/** @see ServerCallbacks#onCertificateDataAvailable(ProductType, byte[]) */
	@Override
	public void onCertificateDataAvailable(final ProductType _type, final byte[] _nonce) {
		delegate.onCertificateDataAvailable(_type, _nonce);
	}

	/** @see ServerCallbacks#onRegisterOfflineFunctionsEnd(AstStatus) */
	@Override
	public void onRegisterOfflineFunctionsEnd(final AstStatus _status) {
		delegate.onRegisterOfflineFunctionsEnd(_status);
	}

	/** @see ServerCallbacks#onPinUnblockEnd(AstStatus, int) */
	@Override
	public void onPinUnblockEnd(final AstStatus _status, final int _min) {
		delegate.onPinUnblockEnd(_status, _min);
	}

	/** @see ServerCallbacks#onDeactivateEnd(AstStatus, List) */
	@Override
	public void onDeactivateEnd(final AstStatus _status, final List<String> _certificates) {
		delegate.onDeactivateEnd(_status, _certificates);
	}

	/** @see ServerCallbacks#onPropertySynchronization(String, OwnerType, PropertySource, AstStatus) */
	@Override
	public void onPropertySynchronization(final String _value, final OwnerType _ownerType, final PropertySource _propertySource, final AstStatus _status) {
		delegate.onPropertySynchronization(_value, _ownerType, _propertySource, _status);
	}

	/** @see ServerCallbacks#onUrlBlocked(String, SecurityError) */
	@Override
	public void onUrlBlocked(final String _alias, final SecurityError _error) {
		delegate.onUrlBlocked(_alias, _error);
	}

	/** @see ServerCallbacks#onInfoHardwareDisplayMessageEnd() */
	@Override
	public void onInfoHardwareDisplayMessageEnd() {
		delegate.onInfoHardwareDisplayMessageEnd();
	}

	/** @see ServerCallbacks#onTransactionBlockEnd(ProductType) */
	@Override
	public void onTransactionBlockEnd(final ProductType _type) {
		delegate.onTransactionBlockEnd(_type);
	}

	/** @see ServerCallbacks#onTransactionBlockBegin(ProductType, int) */
	@Override
	public void onTransactionBlockBegin(final ProductType _type, final int _error) {
		delegate.onTransactionBlockBegin(_type, _error);
	}

	/** @see ServerCallbacks#onDeviceConnection(ProductType, ConnectionState) */
	@Override
	public void onDeviceConnection(final ProductType _type, final ConnectionState _state) {
		delegate.onDeviceConnection(_type, _state);
	}

	/** @see ServerCallbacks#onActivationEnd(ProductType, AstStatus) */
	@Override
	public void onActivationEnd(final ProductType _type, final AstStatus _status) {
		delegate.onActivationEnd(_type, _status);
	}

	/** @see ServerCallbacks#onPinRequiredEnd(ProductType, AstStatus, int) */
	@Override
	public void onPinRequiredEnd(final ProductType _type, final AstStatus _status, final int _context) {
		delegate.onPinRequiredEnd(_type, _status, _context);
	}

	/** @see OperationListener#onUpdateBegin(ProductType, UpdateStatus) */
	@Override
	public void onUpdateBegin(final ProductType _type, final UpdateStatus _state) {
		// Routed to target. Overriding setTarget behaviour means replacing target in a subclass,
		// since no setter exists here.
		target.onUpdateBegin(_type, _state);
	}

	/** @see ServerCallbacks#onRegisterMessagingEnd(AstStatus) */
	@Override
	public void onRegisterMessagingEnd(final AstStatus _status) {
		delegate.onRegisterMessagingEnd(_status);
	}

	/** @see ServerCallbacks#onDetectHwDevicesEnd(AstStatus, List) */
	@Override
	public void onDetectHwDevicesEnd(final AstStatus _status, final List<String> _aliases) {
		delegate.onDetectHwDevicesEnd(_status, _aliases);
	}

	/** @see ServerCallbacks#onBusyBegin() */
	@Override
	public void onBusyBegin() {
		delegate.onBusyBegin();
	}

	/** @see ServerCallbacks#onTransactionEnd(ProductType, AstStatus) */
	@Override
	public void onTransactionEnd(final ProductType _type, final AstStatus _status) {
		delegate.onTransactionEnd(_type, _status);
	}

	/** @see ServerCallbacks#onReActivationEnd(AstStatus) */
	@Override
	public void onReActivationEnd(final AstStatus _status) {
		delegate.onReActivationEnd(_status);
	}

	/** @see ServerCallbacks#onInfoHardwareTransactionBegin() */
	@Override
	public void onInfoHardwareTransactionBegin() {
		delegate.onInfoHardwareTransactionBegin();
	}

	/** @see ServerCallbacks#onGetPropertyBegin(ProductType, AstStatus) */
	@Override
	public void onGetPropertyBegin(final ProductType _type, final AstStatus _status) {
		delegate.onGetPropertyBegin(_type, _status);
	}

	/** @see ServerCallbacks#onSetUserIdEnd(AstStatus) */
	@Override
	public void onSetUserIdEnd(final AstStatus _status) {
		// Forwards like every other method; the explicit this makes no difference.
		this.delegate.onSetUserIdEnd(_status);
	}

	/** @see ServerCallbacks#onBusyEnd() */
	@Override
	public void onBusyEnd() {
		delegate.onBusyEnd();
	}

	/** @see ServerCallbacks#onSetPropertyBegin(ProductType, AstStatus) */
	@Override
	public void onSetPropertyBegin(final ProductType _type, final AstStatus _status) {
		delegate.onSetPropertyBegin(_type, _status);
	}

	/** @see ServerCallbacks#onDisconnectHwDeviceEnd(AstStatus) */
	@Override
	public void onDisconnectHwDeviceEnd(final AstStatus _status) {
		delegate.onDisconnectHwDeviceEnd(_status);
	}

	/** @see ServerCallbacks#onInfoHardwareTransactionEnd() */
	@Override
	public void onInfoHardwareTransactionEnd() {
		delegate.onInfoHardwareTransactionEnd();
	}

	/** @see ServerCallbacks#onConnectHwDeviceEnd(AstStatus) */
	@Override
	public void onConnectHwDeviceEnd(final AstStatus _status) {
		delegate.onConnectHwDeviceEnd(_status);
	}

	/** @see ServerCallbacks#onInfoHardwareDisplayMessageBegin() */
	@Override
	public void onInfoHardwareDisplayMessageBegin() {
		delegate.onInfoHardwareDisplayMessageBegin();
	}

	/** @see ServerCallbacks#onTransportPinEnd(AstStatus) */
	@Override
	public void onTransportPinEnd(final AstStatus _status) {
		delegate.onTransportPinEnd(_status);
	}
}
