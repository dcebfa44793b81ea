/*
 * Wraps one native media-encryption session identified by a long handle from SdkInterface. The
 * constructor creates the handle, and init4, update3 and complete3 pass it to initMediaEncrypt,
 * updateMediaEncrypt and finalMediaEncrypt; finalize hands it to destroyMediaEncrypt when the
 * object is collected. Update and complete return a CryptoResult holding the bytes the SDK wrote
 * plus its status code, while init4 converts its code with AstStatus.fromCodeOrThrow.
 */
package app.activation;

import static app.activation.AppLog.LOG;

import com.selrira.midapp.ast.sdk.sdkapi.AstSdkImpl;
import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;

import app.bridge.crypto.output.CryptoOutput;
import app.bridge.model.AstStatus;

import java.io.ByteArrayOutputStream;

public class MediaEncryptor {

    /**
     * Log entries carry the tag of AstSdkImpl, not of this class.
     */
    private static final String TAG = AppLog.tagOf(AstSdkImpl.class);
    private final SdkInterface sdk;
    private long handle;

    public MediaEncryptor() {
        sdk = new SdkInterface();

        LOG.beginEntry(TAG).appendString("-> MediaEncrypt()").newline();

        handle = sdk.createNewMediaEncrypt();

        LOG.beginEntry(TAG).appendString("<- MediaEncrypt(")
                .appendRaw(Long.toHexString(handle)).appendString(")").newline();
    }

    /**
     * Completes media encryption.
     *
     * @return final encrypted data with its status
     */
    public CryptoOutput complete3() {
        LOG.beginEntry(TAG).appendString("-> complete(").appendRaw(Long.toHexString(handle))
                .appendString(",...)").newline();
        // A fresh stream per call, so each result holds only the bytes written by this call.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int error = sdk.finalMediaEncrypt(handle, output);
        CryptoResult result = new CryptoResult(output, error);
        LOG.beginEntry(TAG).appendString("<- complete()").newline();
        return result;
    }

    /**
     * Encrypts next chunk of data
     *
     * @param input data to encrypt
     * @return encrypted chunk with its status
     */
    public CryptoOutput update3(final byte[] input) {
        LOG.beginEntry(TAG).appendString("-> update(").appendRaw(Long.toHexString(handle))
                .appendString(",...)").newline();
        // As in complete3, a new stream keeps each chunk's output separate from earlier chunks.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int error = sdk.updateMediaEncrypt(handle, input, output);
        CryptoResult result = new CryptoResult(output, error);
        LOG.beginEntry(TAG).appendString("<- update()").newline();
        return result;
    }

    /**
     * Initializes media encryption.
     *
     * @return Status object
     */
    public AstStatus init4() {
        LOG.beginEntry(TAG).appendString("-> init(").appendRaw(Long.toHexString(handle))
                .appendString(",...)").newline();
        int error = sdk.initMediaEncrypt(handle);
        LOG.beginEntry(TAG).appendString("<- init()").newline();
        // Unlike update3 and complete3, the code is not wrapped in a result but passed through
        // fromCodeOrThrow.
        return AstStatus.fromCodeOrThrow(error);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        sdk.destroyMediaEncrypt(handle);
    }
}
