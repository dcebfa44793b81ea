/*
 * Holds a handle to one native media verification instance and routes each step through
 * SdkInterface with that handle. The constructor creates the instance; init6, verify2 and
 * complete5 call the native init, update and final functions, and finalize destroys the instance
 * when the object is collected. init6 and verify2 turn the native result code into AstStatus with
 * fromCodeOrThrow. complete5 instead returns the collected output together with its status.
 */
package app.activation;

import app.bridge.media.verify.VerifyOutput;
import app.bridge.model.AstStatus;
import com.selrira.midapp.ast.sdk.sdkapi.AstSdkImpl;
import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;

import java.io.ByteArrayOutputStream;

import static app.activation.AppLog.LOG;
import static app.util.FieldClearer.logDebug;

/**
 * Wraps a native media verification instance.
 */
public class MediaVerifier
{
    private final static String TAG = AppLog.tagOf(AstSdkImpl.class);
    private final SdkInterface sdk = new SdkInterface();
    /**
     * Native handle from createNewMediaVerify. It is logged in hex and passed to every native call
     * until finalize destroys it.
     */
    private long handle;

    public MediaVerifier() {
        logDebug(LOG, TAG, "-> MediaVerify()");
        this.handle = sdk.createNewMediaVerify();
        LOG.beginEntry(TAG).appendString("<- MediaVerify(").appendRaw(Long.toHexString(handle)).appendString(")").newline();
    }

    /**
     * Initialises the native media verification with the given data.
     *
     * @param aRootCertificate  initial data.
     * @return  resulting status.
     */
    public AstStatus init6(final byte[] aRootCertificate)
    {
        LOG.beginEntry(TAG).appendString("-> init(")
                .appendRaw(Long.toHexString(handle))
                .appendString(",...)").newline();
        final int result = sdk.initMediaVerify(this.handle, aRootCertificate);
        LOG.beginEntry(TAG).appendString("<- init()").newline();
        return AstStatus.fromCodeOrThrow(result);
    }

    /**
     * Finishes the native media verification and collects its output.
     *
     * @return verify response.
     */
    public VerifyOutput complete5(){
        LOG.beginEntry(TAG).appendString("-> complete(")
                .appendRaw(Long.toHexString(handle))
                .appendString(",...)").newline();
        // The native final step writes its output into this stream, and MediaVerifyResult then
        // takes its bytes.
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
        final int result = sdk.finalMediaVerify(this.handle, data);
        final VerifyOutput ret = new MediaVerifyResult(data, result);
        logDebug(LOG, TAG, "<- complete()");
        return ret;
    }

    /**
     * Passes further data to the native media verification.
     *
     * @return resulting status.
     */
    public AstStatus verify2(final byte[] aSignedChallenge)
    {
        LOG.beginEntry(TAG).appendString("-> verify(")
                .appendRaw(Long.toHexString(handle))
                .appendString(",...)").newline();
        final int result = sdk.updateMediaVerify(this.handle, aSignedChallenge);
        LOG.beginEntry(TAG).appendString("<- verify()").newline();
        return AstStatus.fromCodeOrThrow(result);
    }

    @Override
    protected void finalize() throws Throwable {
        // The superclass finalizer runs first; the native instance is released only when this
        // object is garbage-collected.
        super.finalize();
        sdk.destroyMediaVerify(handle);
    }

}
