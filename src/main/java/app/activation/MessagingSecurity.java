/*
 * Wraps one message-security object held by an SDK and identified by a numeric handle. The
 * constructor creates the handle, and decrypt, encrypt, sign and verify each pass it to the
 * matching SDK call. Each of these calls writes its output into fresh byte streams and returns a
 * status, which are wrapped together in a result object. Every call logs its entry and exit with
 * the handle in hex, and the handle is released only when the object is finalized.
 */
package app.activation;

import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;

import app.util.FieldClearer;
import app.bridge.crypto.result.DecryptResult;
import app.bridge.identity.result.IdentityResult;
import app.bridge.secure.handshake.HandshakeData;

import java.io.ByteArrayOutputStream;
import java.util.List;

public class MessagingSecurity {

    private static final String TAG = AppLog.tagOf(MessagingSecurity.class);

    private final SdkInterface sdk = new SdkInterface();
    /**
     * Set once by the constructor, passed to every SDK call and destroyed in finalize, so each
     * instance owns exactly one handle.
     */
    private long handle;

    public MessagingSecurity() {
        FieldClearer.logDebug(AppLog.LOG, TAG, "-> MessagingSecurity()");
        this.handle = sdk.createNewMessageSecurity();
        AppLog.LOG.beginEntry(TAG).append("<- MessagingSecurity(").appendValue(Long.toHexString(handle)).append(")").newline();
    }

    public DecryptResult decrypt2(byte[] data) {
        AppLog.LOG.beginEntry(TAG).append("-> decrypt(").appendValue(Long.toHexString(handle)).append(",...)").newline();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The SDK writes its output into baos and returns a status; the result is built from both
        // whatever the status is, so callers must check it.
        int status = sdk.decrypt(handle, data, baos);
        DecryptResult2 decryptResult = new DecryptResult2(baos, status);
        AppLog.LOG.beginEntry(TAG).append("<- decrypt(").appendValue(decryptResult.toString()).append(")").newline();
        return decryptResult;
    }

    public DecryptResult encrypt2(byte[] data, List<byte[]> envelope) {
        AppLog.LOG.beginEntry(TAG).append("-> encrypt(").appendValue(Long.toHexString(handle)).append(",...)").newline();
        // A null envelope stays null rather than becoming an empty array; otherwise the Object[]
        // holds the same byte[] entries in list order.
        Object[] envelopeByteArray = (envelope == null?null:envelope.toArray());
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int status = sdk.encrypt(handle, data, envelopeByteArray, baos);
        DecryptResult2 decryptResult = new DecryptResult2(baos, status);
        AppLog.LOG.beginEntry(TAG).append("<- encrypt(").appendValue(decryptResult.toString()).append(")").newline();
        return decryptResult;
    }

    public IdentityResult sign2(byte[] data) {
        AppLog.LOG.beginEntry(TAG).append("-> sign(").appendValue(Long.toHexString(handle)).append(",...)").newline();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int status = sdk.sign(handle, data, baos);
        StatusBytes statusBytes = new StatusBytes(baos, status);
        AppLog.LOG.beginEntry(TAG).append("<- sign(").appendValue(statusBytes.toString()).append(")").newline();
        return statusBytes;
    }

    public HandshakeData verify3(byte[] signature) {
        AppLog.LOG.beginEntry(TAG).append("-> verify(").appendValue(Long.toHexString(handle)).append(",...)").newline();
        ByteArrayOutputStream baos0 = new ByteArrayOutputStream();
        ByteArrayOutputStream baos1 = new ByteArrayOutputStream();
        // Verify fills two separate output streams, which are handed to HandshakeBlob in the same
        // order alongside the status.
        int status = sdk.verify(handle, signature, baos0, baos1);
        HandshakeBlob handshakeBlob = new HandshakeBlob(baos0, baos1, status);
        AppLog.LOG.beginEntry(TAG).append("<- verify(").appendValue(handshakeBlob.toString()).append(")").newline();
        return handshakeBlob;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Release depends on garbage collection, so the SDK object lives as long as this instance
        // stays reachable.
        sdk.destroyMessageSecurity(handle);
    }

}
