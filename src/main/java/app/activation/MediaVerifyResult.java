/*
 * Holds the output bytes and status of a media verification, taking the stream's contents once at
 * construction.
 */
package app.activation;

import app.bridge.media.verify.VerifyOutput;
import app.bridge.model.AstStatus;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Result of a media verification.
 */
public class MediaVerifyResult implements VerifyOutput {
    private final byte[] data;
    private final AstStatus result;

    public MediaVerifyResult(
        final ByteArrayOutputStream aData,
        final int aResult) {
        data = aData.toByteArray();
        result = AstStatus.fromCode(aResult);
    }

    public byte[] getData() {
        return data;
    }

    public AstStatus getResult() {
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MediaVerifyResult))
            return false;

        MediaVerifyResult other = (MediaVerifyResult)o;
        // Equal when both statuses are the same constant and both byte arrays hold the same
        // contents.
        return (other.result == result) && Arrays.equals(other.data, data);
    }

    @Override
    public String toString() {
        return this.result.toString();
    }
}
