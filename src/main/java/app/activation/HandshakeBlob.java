/*
 * Holds the two messages of a handshake as byte arrays, together with an AstStatus mode, and
 * offers them through the HandshakeData interface. Equality compares the mode and the contents of
 * both arrays, while toString prints only the mode.
 */
package app.activation;

import app.bridge.model.AstStatus;
import app.bridge.secure.handshake.HandshakeData;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public class HandshakeBlob implements HandshakeData {

    private final byte[] firstBytes;
    private final byte[] secondBytes;
    private final AstStatus mode;

    public HandshakeBlob(ByteArrayOutputStream firstMessage, ByteArrayOutputStream secondMessage, int mode) {
        // toByteArray copies what the streams hold now, so later writes to them do not reach this
        // object; the getters, however, hand out these arrays themselves.
        firstBytes = firstMessage.toByteArray();
        secondBytes = secondMessage.toByteArray();
        this.mode = AstStatus.fromCode(mode);
    }

    public byte[] getSecondBytes() {
        return secondBytes;
    }

    public AstStatus getMode() {
        return mode;
    }

    public byte[] getFirstBytes() {
        return firstBytes;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof HandshakeBlob))
            return false;
        HandshakeBlob otherHandshake = (HandshakeBlob) other;
        return otherHandshake.mode == mode
                && Arrays.equals(otherHandshake.firstBytes, firstBytes)
                && Arrays.equals(otherHandshake.secondBytes, secondBytes);
    }

    @Override
    public String toString() {
        return mode.toString();
    }
}
