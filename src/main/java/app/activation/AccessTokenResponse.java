package app.activation;

import app.bridge.api.result.AccessTokenResult;
import app.bridge.model.AstStatus;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Access token response container implementation.
 */
public class AccessTokenResponse implements AccessTokenResult {
	/** The response data. */
	private final byte[] data;

	/** The claimed response status. */
	private final AstStatus status;

	/**
	 * Constructor.
	 *
	 * @param _out - The target buffer.
	 * @param _status - The response status to claim.
	 */
	public AccessTokenResponse(final ByteArrayOutputStream _out, final int _status) {
		super();

		// Copies the buffer's contents at construction. Later writes to the stream are not seen.
		this.data = _out.toByteArray();
		this.status = AstStatus.fromCode(_status);
	}

	/** @see AccessTokenResult#getData() */
	@Override
	public byte[] getData() {
		return data;
	}

	/** @see AccessTokenResult#getStatus() */
	@Override
	public AstStatus getStatus() {
		return status;
	}

	/** @see Object#equals(Object) */
	@Override
	public boolean equals(final Object _other) {
		// Only another AccessTokenResponse can be equal. A CommandResponse with the same status
		// and data is not.
		if (!(_other instanceof AccessTokenResponse)) {
			return false;
		}

		final AccessTokenResponse other = (AccessTokenResponse) _other;
		return (other.status == status) && Arrays.equals(other.data, data);
	}

	/** @see Object#toString() */
	@Override
	public String toString() {
		// Prints only the status, so the token bytes never reach the logs.
		return status.toString();
	}
}
