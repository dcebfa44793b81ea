/*
 * Immutable pair of output bytes and status, built from a native call's output stream and integer
 * code and returned through CryptoOutput.
 */
package app.activation;

import app.bridge.crypto.output.CryptoOutput;
import app.bridge.model.AstStatus;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class CryptoResult implements CryptoOutput {

    private final AstStatus status;
    private final byte[] data;

    /**
     * Constructor
     * @param stream contains the output data
     * @param code a status code
     */
    public CryptoResult(ByteArrayOutputStream stream, int code) {
        // Copies the stream's bytes once, so later writes to the stream do not change data.
        this.data=stream.toByteArray();
        this.status=AstStatus.fromCode(code);
    }

    @Override
    public byte[] getData() {
        return data;
    }

    @Override
    public AstStatus getStatus() {
        return status;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof CryptoResult) {
            final CryptoResult other = (CryptoResult)o;
            // Status is compared by reference and data by content, so equal bytes with the same
            // status make equal results.
            return other.status == status
                    && Arrays.equals(other.data,data);
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return status.toString();
    }
}
