package app.activation;

import app.bridge.api.result.AccessTokenResult;
import app.bridge.model.AstStatus;
import app.util.FieldClearer;
import com.selrira.midapp.ast.sdk.sdkapi.AstSdkImpl;
import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;

import java.io.ByteArrayOutputStream;

/**
 * Access token security interface implementation.
 */
public class AccessTokenSecurity {
	/** Logging anchor. */
	private static final String logTag = AppLog.tagOf(AstSdkImpl.class);

	/** JNI interface SDK wrapper instance. */
	private final SdkInterface sdk = new SdkInterface();

	/** The internal native token handle. */
	private long tokenHandle;

	/** Default constructor. */
	public AccessTokenSecurity() {
		super();

		FieldClearer.logDebug(AppLog.LOG, logTag, "-> AccessTokenSecurity()");
		// One native token object is created per instance. Every later call uses this handle, and
		// it is released only in finalize().
		this.tokenHandle = sdk.createNewAccessTokenSecurity();
		AppLog.LOG.beginEntry(logTag).appendString("<- AccessTokenSecurity(").appendRaw(Long.toHexString(this.tokenHandle)).appendString(")").newline();
	}

	/**
	 * Verify access token.
	 *
	 * @param _initial - The backup of the (initial) nonce.
	 * @param _token - The access token.
	 * @return Status
	 */
	public AstStatus verifyToken(final byte[] _initial, final byte[] _token) {
		AppLog.LOG.beginEntry(logTag).appendString("-> verifyAccessToken(").appendRaw(Long.toHexString(this.tokenHandle)).appendString(",...)").newline();
		// Uses fromCodeOrThrow, whereas generateToken maps its code through AccessTokenResponse
		// with fromCode.
		final AstStatus status = AstStatus.fromCodeOrThrow(sdk.verifyAccessToken(this.tokenHandle, _initial, _token));
		AppLog.LOG.beginEntry(logTag).appendString("<- verifyAccessToken(").appendRaw(status.toString()).appendString(")").newline();
		return status;
	}

	/**
	 * Generate access token value.
	 *
	 * @param _nonce - The nonce in essence.
	 * @return Response
	 */
	public AccessTokenResult generateToken(final byte[] _nonce) {
		AppLog.LOG.beginEntry(logTag).appendString("-> generateAccessToken(").appendRaw(Long.toHexString(this.tokenHandle)).appendString(",...)").newline();

		// The native call writes the generated token into this buffer. The response copies it out
		// on construction.
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final int status = this.sdk.generateAccessToken(this.tokenHandle, _nonce, out);

		final AccessTokenResult response = new AccessTokenResponse(out, status);
		// Only the status is logged, because the response's toString prints nothing else.
		AppLog.LOG.beginEntry(logTag).appendString("<- generateAccessToken(").appendRaw(response.toString()).appendString(")").newline();
		return response;
	}

	/** @see Object#finalize() */
	@Override
	protected void finalize() throws Throwable {
		FieldClearer.logDebug(AppLog.LOG, logTag, "-> AccessTokenSecurity.finalize()");

		// The native object is freed only when this instance is finalized, after the superclass
		// finalizer. Its lifetime therefore follows garbage collection.
		super.finalize();
		this.sdk.destroyAccessTokenSecurity(this.tokenHandle);

		FieldClearer.logDebug(AppLog.LOG, logTag, "<- AccessTokenSecurity.finalize()");
	}
}
