package app.activation;

import app.bridge.OperationListener;
import app.bridge.model.AstStatus;
import app.bridge.model.ProductType;
import app.bridge.model.UpdateStatus;
import app.bridge.model.UpdaterType;

/**
 * Callback forwarder implementation.
 */
public class CallbackForwarder implements OperationListener {
	/** Logging anchor. */
	private static final String logTag = AppLog.tagOf(CallbackForwarder.class);

	/** Default delegate. */
	private final OperationListener delegate;

	/** Backing target. */
	private OperationListener target;

	/**
	 * Constructor.
	 *
	 * @param _delegate - The default delegate.
	 */
	public CallbackForwarder(final OperationListener _delegate) {
		super();

		// keep always a reference of the outer listener
		this.delegate = _delegate;

		// use as target
		this.target = _delegate;
	}

	/** @return The default delegate. */
	public OperationListener getDelegate() {
		// Always the constructor's listener, whatever target is set later.
		return delegate;
	}

	/**
	 * Setter: update callback target.
	 *
	 * @param _target - The new target or <code>null</code> to reset.
	 */
	public void setTarget(final OperationListener _target) {
		// Null restores the default delegate, so target is never null when the constructor
		// received a non-null delegate.
		target = (_target == null) ? delegate : _target;
	}

	/**
	 * @see OperationListener#onUpdateInformationAvailable(ProductType, AstStatus, String, String, UpdaterType, int)
	 */
	@Override
	public void onUpdateInformationAvailable(final ProductType _type, final AstStatus _status, final String _major, final String _minor, final UpdaterType _updater, final int _seconds) {
		// Each callback is logged first, then sent to the current target, which may differ from
		// the delegate.
		AppLog.LOG.beginEntry(logTag).appendString("onUpdateInformationAvailable(").appendEnum(_type).appendString(", ").appendValue(_status).appendString(")").newline();
		target.onUpdateInformationAvailable(_type, _status, _major, _minor, _updater, _seconds);
	}

	/** @see OperationListener#onOpenInfoUrlEnd(ProductType, UpdateStatus) */
	@Override
	public void onOpenInfoUrlEnd(final ProductType _type, final UpdateStatus _status) {
		AppLog.LOG.beginEntry(logTag).appendString("onOpenInfoUrlEnd(").appendEnum(_type).appendString(", ").appendValue(_status).appendString(")").newline();
		target.onOpenInfoUrlEnd(_type, _status);
	}

	/** @see OperationListener#onUpdateBegin(ProductType, UpdateStatus) */
	@Override
	public void onUpdateBegin(final ProductType _type, final UpdateStatus _status) {
		AppLog.LOG.beginEntry(logTag).appendString("onUpdateBegin(").appendEnum(_type).appendString(", ").appendValue(_status).appendString(")").newline();
		target.onUpdateBegin(_type, _status);
	}
}
