/*
 * Pairs a byte snapshot taken from a stream with an AstStatus decoded from an int code, and
 * compares instances by status and byte content.
 */
package app.activation;

import app.bridge.identity.result.IdentityResult;
import app.bridge.model.AstStatus;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class StatusBytes implements IdentityResult {
	private final byte[] data;
	private final AstStatus status;
	
	public StatusBytes(final ByteArrayOutputStream data, final int status){
		
		// toByteArray returns a copy, so later writes to the stream do not change data.
		this.data = data.toByteArray();
		this.status = AstStatus.fromCode(status);
	}

	public byte[] getData() {
		return data;
	}

	public AstStatus getStatus() {
		return status;
	}
	
	@Override
	public boolean equals(Object obj) {
		
		if(!(obj instanceof StatusBytes)){
			return false;
		}
		
		StatusBytes other = (StatusBytes)obj;
		if(other.status != this.status ){
			return false;
		}
		
		// Compares contents, so distinct arrays holding the same bytes count as equal.
		return Arrays.equals(other.data , this.data);
	}
	
	@Override
	public String toString() {
		// Shows only the status; the bytes are left out.
		return status.toString();
	}
}
