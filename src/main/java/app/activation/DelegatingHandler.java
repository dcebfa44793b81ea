package app.activation;

import app.bridge.OperationListener;
import app.bridge.ServerCallbacks;
import app.bridge.model.AsnType;
import app.bridge.model.AstStatus;
import app.bridge.model.ClientType;
import app.bridge.model.ConfigKey;
import app.bridge.model.ConfirmationType;
import app.bridge.model.ConnectionState;
import app.bridge.model.DeviceAttribute;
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

	/** @see ServerCallbacks#getConfigValue(ConfigKey) */
	@Override
	public Object getConfigValue(final ConfigKey _key) {
		// The only ServerCallbacks method here that returns a value. The delegate's answer is
		// returned unchanged.
		return delegate.getConfigValue(_key);
	}

	/** @see ServerCallbacks#onSessionBegin() */
	@Override
	public void onSessionBegin() {
		// Lifecycle notifications pass straight through. A subclass overrides single methods to
		// intercept them and calls super to keep forwarding.
		delegate.onSessionBegin();
	}

	/** @see ServerCallbacks#onTimeChanged(int) */
	@Override
	public void onTimeChanged(final int _absoluteTime) {
		delegate.onTimeChanged(_absoluteTime);
	}

	/** @see ServerCallbacks#onSmartCardStatus(SmartCardStatus) */
	@Override
	public void onSmartCardStatus(final SmartCardStatus status) {
		delegate.onSmartCardStatus(status);
	}

	/** @see ServerCallbacks#onDeviceAttribute(ClientType, DeviceAttribute, Object) */
	@Override
	public void onDeviceAttribute(final ClientType _clientType, final DeviceAttribute _deviceAttribute, final Object _propertyValue) {
		delegate.onDeviceAttribute(_clientType, _deviceAttribute, _propertyValue);
	}

	/** @see ServerCallbacks#onProductBegin(ProductType) */
	@Override
	public void onProductBegin(final ProductType _type) {
		delegate.onProductBegin(_type);
	}

	/** @see ServerCallbacks#onError(ProductType, int) */
	@Override
	public void onError(final ProductType _type, final int _error) {
		// Error codes are forwarded as plain ints with no mapping, unlike onProductError, which
		// goes to its own delegate method.
		delegate.onError(_type, _error);
	}

	/** @see ServerCallbacks#onMethodTimeout(ProductType, int, int) */
	@Override
	public void onMethodTimeout(final ProductType _type, final int _method, final int _timeout) {
		delegate.onMethodTimeout(_type, _method, _timeout);
	}

	/** @see ServerCallbacks#onConnectionState(ProductType, ConnectionState) */
	@Override
	public void onConnectionState(final ProductType _type, final ConnectionState _state) {
		// This and onConnectionStateChanged are separate delegate methods. Each is forwarded only
		// to its own counterpart.
		delegate.onConnectionState(_type, _state);
	}

	/** @see ServerCallbacks#onPinEvent(ProductType, PinEvent) */
	@Override
	public void onPinEvent(final ProductType _type, final PinEvent _event) {
		delegate.onPinEvent(_type, _event);
	}

	/** @see ServerCallbacks#onProductStatus(ProductType, AstStatus) */
	@Override
	public void onProductStatus(final ProductType _type, final app.bridge.model.AstStatus _status) {
		// The fully qualified type is the same AstStatus as the imported one.
		delegate.onProductStatus(_type, _status);
	}

	/** @see ServerCallbacks#onProductStatusData(ProductType, AstStatus, int) */
	@Override
	public void onProductStatusData(final ProductType _type, final app.bridge.model.AstStatus _status, final int _data) {
		delegate.onProductStatusData(_type, _status, _data);
	}

	/** @see ServerCallbacks#onProgress(ProductType, AstStatus, int, int) */
	@Override
	public void onProgress(final ProductType _type, final AstStatus _status, final int _currentValue, final int _maxValue) {
		delegate.onProgress(_type, _status, _currentValue, _maxValue);
	}

	/** @see ServerCallbacks#onVersionInfo(ProductType, AstStatus, String, String, int, int) */
	@Override
	public void onVersionInfo(final ProductType _type, final AstStatus _status, final String _major, final String _minor, final int _total, final int _current) {
		delegate.onVersionInfo(_type, _status, _major, _minor, _total, _current);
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

	/** @see ServerCallbacks#onCertificate(ProductType, AstStatus, byte[], AsnType, int, int) */
	@Override
	public void onCertificate(final ProductType _type, final AstStatus _status, final byte[] _certificate, final AsnType _asnType, final int _keyLength, final int _pinLength) {
		// The certificate array is handed on as the same reference. No copy is made here.
		delegate.onCertificate(_type, _status, _certificate, _asnType, _keyLength, _pinLength);
	}

	/** @see OperationListener#onOpenInfoUrlEnd(ProductType, UpdateStatus) */
	@Override
	public void onOpenInfoUrlEnd(final ProductType _type, final UpdateStatus _state) {
		// Routed to target, like the other update callbacks.
		target.onOpenInfoUrlEnd(_type, _state);
	}

	/** @see ServerCallbacks#onConfirmationRequest(ProductType, String, ConfirmationType) */
	@Override
	public void onConfirmationRequest(final ProductType _type, final String _message, final ConfirmationType _type2) {
		delegate.onConfirmationRequest(_type, _message, _type2);
	}

	/** @see ServerCallbacks#onMessage(ProductType, String, Severity) */
	@Override
	public void onMessage(final ProductType product, final String _message, final Severity _status) {
		delegate.onMessage(product, _message, _status);
	}

	/** @see ServerCallbacks#onIdentities(ProductType, List) */
	@Override
	public void onIdentities(final ProductType _type, final List<String> _identities) {
		// The identities list is passed on as received, with no copy or filtering.
		delegate.onIdentities(_type, _identities);
	}

	/** @see ServerCallbacks#onNonce(ProductType, byte[]) */
	@Override
	public void onNonce(final ProductType _type, final byte[] _nonce) {
		delegate.onNonce(_type, _nonce);
	}

	/** @see ServerCallbacks#onSessionEnd(AstStatus) */
	@Override
	public void onSessionEnd(final AstStatus _status) {
		delegate.onSessionEnd(_status);
	}

	/** @see ServerCallbacks#onStatusValue(AstStatus, int) */
	@Override
	public void onStatusValue(final AstStatus _status, final int _min) {
		delegate.onStatusValue(_status, _min);
	}

	/** @see ServerCallbacks#onCertificates(AstStatus, List) */
	@Override
	public void onCertificates(final AstStatus _status, final List<String> _certificates) {
		delegate.onCertificates(_status, _certificates);
	}

	/** @see ServerCallbacks#onPropertyValue(String, OwnerType, PropertySource, AstStatus) */
	@Override
	public void onPropertyValue(final String _value, final OwnerType _ownerType, final PropertySource _propertySource, final AstStatus _status) {
		delegate.onPropertyValue(_value, _ownerType, _propertySource, _status);
	}

	/** @see ServerCallbacks#onSecurityError(String, SecurityError) */
	@Override
	public void onSecurityError(final String _alias, final SecurityError _error) {
		delegate.onSecurityError(_alias, _error);
	}

	/** @see ServerCallbacks#onSetupBegin() */
	@Override
	public void onSetupBegin() {
		delegate.onSetupBegin();
	}

	/** @see ServerCallbacks#onProductEnd(ProductType) */
	@Override
	public void onProductEnd(final ProductType _type) {
		delegate.onProductEnd(_type);
	}

	/** @see ServerCallbacks#onProductError(ProductType, int) */
	@Override
	public void onProductError(final ProductType _type, final int _error) {
		delegate.onProductError(_type, _error);
	}

	/** @see ServerCallbacks#onConnectionStateChanged(ProductType, ConnectionState) */
	@Override
	public void onConnectionStateChanged(final ProductType _type, final ConnectionState _state) {
		delegate.onConnectionStateChanged(_type, _state);
	}

	/** @see ServerCallbacks#onProductResult(ProductType, AstStatus) */
	@Override
	public void onProductResult(final ProductType _type, final AstStatus _status) {
		delegate.onProductResult(_type, _status);
	}

	/** @see ServerCallbacks#onProductResultContext(ProductType, AstStatus, int) */
	@Override
	public void onProductResultContext(final ProductType _type, final AstStatus _status, final int _context) {
		delegate.onProductResultContext(_type, _status, _context);
	}

	/** @see OperationListener#onUpdateBegin(ProductType, UpdateStatus) */
	@Override
	public void onUpdateBegin(final ProductType _type, final UpdateStatus _state) {
		// Routed to target. Overriding setTarget behaviour means replacing target in a subclass,
		// since no setter exists here.
		target.onUpdateBegin(_type, _state);
	}

	/** @see ServerCallbacks#onSetupEnd(AstStatus) */
	@Override
	public void onSetupEnd(final AstStatus _status) {
		delegate.onSetupEnd(_status);
	}

	/** @see ServerCallbacks#onAliases(AstStatus, List) */
	@Override
	public void onAliases(final AstStatus _status, final List<String> _aliases) {
		delegate.onAliases(_status, _aliases);
	}

	/** @see ServerCallbacks#onSyncBegin() */
	@Override
	public void onSyncBegin() {
		delegate.onSyncBegin();
	}

	/** @see ServerCallbacks#onProductConfirmed(ProductType, AstStatus) */
	@Override
	public void onProductConfirmed(final ProductType _type, final AstStatus _status) {
		delegate.onProductConfirmed(_type, _status);
	}

	/** @see ServerCallbacks#onSyncEnd(AstStatus) */
	@Override
	public void onSyncEnd(final AstStatus _status) {
		delegate.onSyncEnd(_status);
	}

	/** @see ServerCallbacks#onResetBegin() */
	@Override
	public void onResetBegin() {
		delegate.onResetBegin();
	}

	/** @see ServerCallbacks#onProductRejected(ProductType, AstStatus) */
	@Override
	public void onProductRejected(final ProductType _type, final AstStatus _status) {
		delegate.onProductRejected(_type, _status);
	}

	/** @see ServerCallbacks#onResetEnd(AstStatus) */
	@Override
	public void onResetEnd(final AstStatus _status) {
		// Forwards like every other method; the explicit this makes no difference.
		this.delegate.onResetEnd(_status);
	}

	/** @see ServerCallbacks#onCheckBegin() */
	@Override
	public void onCheckBegin() {
		delegate.onCheckBegin();
	}

	/** @see ServerCallbacks#onProductActivated(ProductType, AstStatus) */
	@Override
	public void onProductActivated(final ProductType _type, final AstStatus _status) {
		delegate.onProductActivated(_type, _status);
	}

	/** @see ServerCallbacks#onCheckEnd(AstStatus) */
	@Override
	public void onCheckEnd(final AstStatus _status) {
		delegate.onCheckEnd(_status);
	}

	/** @see ServerCallbacks#onReportBegin() */
	@Override
	public void onReportBegin() {
		delegate.onReportBegin();
	}

	/** @see ServerCallbacks#onReportEnd(AstStatus) */
	@Override
	public void onReportEnd(final AstStatus _status) {
		delegate.onReportEnd(_status);
	}

	/** @see ServerCallbacks#onShutdownBegin() */
	@Override
	public void onShutdownBegin() {
		delegate.onShutdownBegin();
	}

	/** @see ServerCallbacks#onShutdownEnd(AstStatus) */
	@Override
	public void onShutdownEnd(final AstStatus _status) {
		delegate.onShutdownEnd(_status);
	}
}
