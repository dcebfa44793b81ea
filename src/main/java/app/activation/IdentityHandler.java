/*
 * Sends identity operations (create, import, export, delete, get certificates) to the native SDK
 * wrapper, but each one first checks the shared session state. While that state is UNINITIALIZED,
 * the operation does not call native code. It reports INVALID_STATE to the messaging listener,
 * sends an error code to the server callbacks, and returns. Import and export also validate origin
 * and password, wrap the password in a SecureString, pass it as UTF-8 bytes, and wipe it
 * afterwards. On the success path this class fires no listener callback itself.
 */
package app.activation;

import app.bridge.messaging.MessagingListener;
import app.bridge.messaging.MessagingHandle;
import app.bridge.model.AstStatus;
import app.bridge.model.Origin;
import app.bridge.model.ProductType;
import app.util.FieldClearer;
import com.selrira.midapp.ast.sdk.sdkapi.AstSdkImpl;
import com.selrira.midapp.ast.sdk.sdkapi.SdkErrorCode;
import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;
import com.selrira.midapp.ast.sdk.sdkapi.SdkState;
import com.selrira.midapp.ast.sdk.sdkapi.SdkStatusException;

// handle identity responsibilities
public class IdentityHandler implements MessagingHandle {
	/** Logging anchor. */
	private static final String logTag = AppLog.tagOf(AstSdkImpl.class);

	/** JNI interface SDK wrapper instance. */
	private final SdkInterface sdk = new SdkInterface();

	/** Callback client. */
	private final MessagingListener callback;

	/** Error notification client. */
	private final app.bridge.ServerCallbacks errors;

	/** Reference to the SDK state model. */
	private final AstSdkImpl session;

	/**
	 * Constructor.
	 *
	 * @param _session - The related Ast instance.
	 * @param _callback - The callback client.
	 * @param _errors - The error callback client.
	 */
	public IdentityHandler(final AstSdkImpl _session, final MessagingListener _callback, final app.bridge.ServerCallbacks _errors) {
		// The session is kept by reference and its state is read on every call, so each guard sees
		// the current state rather than the state at construction.
		super();
		this.session = _session;
		this.callback = _callback;
		this.errors = _errors;
	}

	/** @see MessagingHandle#createIdentity() */
	@Override
	public void createIdentity() {
		// Only UNINITIALIZED is rejected; any other state goes on to the native call. The listener
		// hears INVALID_STATE with null results before the error code is reported.
		if (session.getState() == SdkState.UNINITIALIZED) {
			FieldClearer.logDebug(AppLog.LOG, logTag, "-> doCreateIdentity()");
			callback.onCreateIdentityEnd(AstStatus.INVALID_STATE, null, null);
			errors.onReport(ProductType.VIRTUALDEVICE, SdkErrorCode.UNEXPECTED_COMMAND_STATE_UNINITIALIZED.getCode());
			FieldClearer.logDebug(AppLog.LOG, logTag, "<- doCreateIdentity()");
			return;
		}

		// The method returns as soon as the native call is issued, without any listener callback
		// here.
		sdk.doCreateIdentity();
	}

	/** @see MessagingHandle#importIdentity(Origin, byte[], char[]) */
	@Override
	public void importIdentity(final Origin _origin, final byte[] _data, final char[] _password) {
		if (session.getState() == SdkState.UNINITIALIZED) {
			FieldClearer.logDebug(AppLog.LOG, logTag, "-> doImport()");
			callback.onImportEnd(AstStatus.INVALID_STATE);
			errors.onReport(ProductType.VIRTUALDEVICE, SdkErrorCode.UNEXPECTED_COMMAND_STATE_UNINITIALIZED.getCode());
			FieldClearer.logDebug(AppLog.LOG, logTag, "<- doImport()");
			return;
		}

		// Validation runs before the SecureString is built, so a rejected origin or password is
		// never copied into one.
		try {
			InputValidator.validateOrigin(_origin);
			InputValidator.validatePassword(_password);
		}

		catch (final SdkException e) {
			FieldClearer.logDebug(AppLog.LOG, logTag, "-> doImport()");
			// The caught SdkException supplies both values: its status goes to the listener and
			// its error code goes to the report.
			callback.onImportEnd(e.getStatus());
			errors.onReport(ProductType.VIRTUALDEVICE, e.getError().getCode());
			FieldClearer.logDebug(AppLog.LOG, logTag, "<- doImport()");
			return;
		}

		// encapsulate the password in the secure char container
		final SecureString password = new SecureString(_password);

		try {
			AppLog.LOG.beginEntry(logTag).appendString("-> doImport()").newline();
			// Any SdkStatusException from this line is caught below and mapped to
			// INVALID_PARAMETER and UNSUPPORTED_SECURE_STRING_ENCODING, whatever its own cause.
			sdk.doImport(_origin.getCode(), _data, password.toUtf8Bytes());
			AppLog.LOG.beginEntry(logTag).appendString("<- doImport()").newline();
		}

		// handle exceptions from inside the native call
		catch (final SdkStatusException e) {
			callback.onImportEnd(AstStatus.INVALID_PARAMETER);
			errors.onReport(ProductType.VIRTUALDEVICE, SdkErrorCode.UNSUPPORTED_SECURE_STRING_ENCODING.getCode());
		}

		// don't retain the secure string
		finally {
			// The wipe runs after success, after the mapped failure, and before any other
			// exception propagates.
			SecureString.wipe(password);
		}
	}

	/** @see MessagingHandle#exportIdentity(Origin, char[]) */
	@Override
	public void exportIdentity(final Origin _origin, final char[] _password) {
		// Export follows the same guard, validation, conversion and wipe steps as import, but its
		// end callback also carries a null result.
		if (session.getState() == SdkState.UNINITIALIZED) {
			FieldClearer.logDebug(AppLog.LOG, logTag, "-> doExportIdentity()");
			callback.onExportIdentityEnd(AstStatus.INVALID_STATE, null);
			errors.onReport(ProductType.VIRTUALDEVICE, SdkErrorCode.UNEXPECTED_COMMAND_STATE_UNINITIALIZED.getCode());
			FieldClearer.logDebug(AppLog.LOG, logTag, "<- doExportIdentity()");
			return;
		}

		try {
			InputValidator.validateOrigin(_origin);
			InputValidator.validatePassword(_password);
		}

		catch (final SdkException e) {
			FieldClearer.logDebug(AppLog.LOG, logTag, "-> doExportIdentity()");
			callback.onExportIdentityEnd(e.getStatus(), null);
			errors.onReport(ProductType.VIRTUALDEVICE, e.getError().getCode());
			FieldClearer.logDebug(AppLog.LOG, logTag, "<- doExportIdentity()");
			return;
		}

		// encapsulate the password in the secure char container
		final SecureString password = new SecureString(_password);

		try {
			AppLog.LOG.beginEntry(logTag).appendString("-> doExportIdentity()").newline();
			// Only the origin code and password bytes are passed; unlike import, there is no data
			// argument.
			sdk.doExportIdentity(_origin.getCode(), password.toUtf8Bytes());
			AppLog.LOG.beginEntry(logTag).appendString("<- doExportIdentity()").newline();
		}

		// handle exceptions from inside the native call
		catch (final SdkStatusException e) {
			callback.onExportIdentityEnd(AstStatus.INVALID_PARAMETER, null);
			errors.onReport(ProductType.VIRTUALDEVICE, SdkErrorCode.UNSUPPORTED_SECURE_STRING_ENCODING.getCode());
		}

		// don't retain the secure string
		finally {
			SecureString.wipe(password);
		}
	}

	/** @see MessagingHandle#deleteIdentity() */
	@Override
	public void deleteIdentity() {
		// Same uninitialized guard as the other operations, with a status-only end callback.
		if (session.getState() == SdkState.UNINITIALIZED) {
			FieldClearer.logDebug(AppLog.LOG, logTag, "-> doDeleteIdentity()");
			callback.onDeleteIdentityEnd(AstStatus.INVALID_STATE);
			errors.onReport(ProductType.VIRTUALDEVICE, SdkErrorCode.UNEXPECTED_COMMAND_STATE_UNINITIALIZED.getCode());
			FieldClearer.logDebug(AppLog.LOG, logTag, "<- doDeleteIdentity()");
			return;
		}

		sdk.doDeleteIdentity();
	}

	/** @see MessagingHandle#getCertificates() */
	@Override
	public void getCertificates() {
		if (session.getState() == SdkState.UNINITIALIZED) {
			FieldClearer.logDebug(AppLog.LOG, logTag, "-> doGetCertificates()");
			// The certificate end callback receives three null results alongside INVALID_STATE.
			callback.onGetCertificatesEnd(AstStatus.INVALID_STATE, null, null, null);
			errors.onReport(ProductType.VIRTUALDEVICE, SdkErrorCode.UNEXPECTED_COMMAND_STATE_UNINITIALIZED.getCode());
			FieldClearer.logDebug(AppLog.LOG, logTag, "<- doGetCertificates()");
			return;
		}

		sdk.doGetCertificates();
	}
}
