package app.activation;

import app.bridge.api.result.CommandResult;
import app.bridge.model.AstStatus;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Generic command response container implementation.
 */
public class CommandResponse implements CommandResult {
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
	public CommandResponse(final ByteArrayOutputStream _out, final int _status) {
		super();

		// Copies the buffer's contents at construction time. Later writes to the stream do not
		// show up in this response.
		this.data = _out.toByteArray();
		// Maps the code with fromCode, as AccessTokenResponse does.
		this.status = AstStatus.fromCode(_status);
	}

	/** @see CommandResult#getData() */
	@Override
	public byte[] getData() {
		return data;
	}

	/** @see CommandResult#getStatus() */
	@Override
	public AstStatus getStatus() {
		return status;
	}

	/** @see Object#equals(Object) */
	@Override
	public boolean equals(final Object _other) {
		// Equal only to another CommandResponse with the same status and byte-for-byte equal data.
		if (!(_other instanceof CommandResponse)) {
			return false;
		}

		final CommandResponse other = (CommandResponse) _other;
		return (other.status == status) && Arrays.equals(other.data, data);
	}

	/** @see Object#toString() */
	@Override
	public String toString() {
		// Prints only the status, so response data stays out of log output.
		return status.toString();
	}
}
