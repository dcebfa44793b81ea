/*
 * Captures the bytes written to a response stream, plus a status converted from its numeric code,
 * for return as a DecryptResult.
 */
package app.activation;

import app.bridge.model.AstStatus;
import app.bridge.crypto.result.DecryptResult;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class DecryptResult2 implements DecryptResult {

    private final byte[] data;
    private final AstStatus status;

    public DecryptResult2(ByteArrayOutputStream response, int state) {
        // Takes a snapshot of the stream contents now; later writes to the stream do not change
        // data.
        this.data = response.toByteArray();
        this.status = AstStatus.fromCode(state);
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
    public boolean equals(Object obj) {
        if (!(obj instanceof DecryptResult2)) {
            return false;
        }
        DecryptResult2 result = (DecryptResult2) obj;
        // Status is compared with ==, data by content; toString reports only the status.
        return result.status == status && Arrays.equals(result.data, data);
    }

    @Override
    public String toString() {
        return status.toString();
    }
}
