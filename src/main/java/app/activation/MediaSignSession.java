/*
 * Drives a native media-signing object through a long handle. The handle is created in the
 * constructor and passed to every SDK call. init and update turn the native status codes into
 * AstStatus values. complete wraps the output buffer and status in a CryptoResult. The handle is
 * destroyed at finalization.
 */
package app.activation;

import app.bridge.model.AstStatus;
import app.bridge.crypto.output.CryptoOutput;

import com.selrira.midapp.ast.sdk.sdkapi.AstSdkImpl;
import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;

import java.io.ByteArrayOutputStream;

public class MediaSignSession {
    /**
     * Entries are logged under the tag derived from AstSdkImpl, not from this class.
     */
    private final static String tag = AppLog.tagOf(AstSdkImpl.class);
	private final SdkInterface sdk = new SdkInterface();
    private long handle;

    public MediaSignSession() {
        AppLog.LOG.beginEntry(tag).appendString("-> MediaSign()").newline();
        // The handle is never reassigned, so every later call refers to this native object.
        handle = sdk.createNewMediaSign();
        AppLog.LOG.beginEntry(tag).appendString("<- MediaSign(").appendRaw(Long.toHexString(handle)).appendString(")").newline();
    }

    public AstStatus update(byte[] data) {
        AppLog.LOG.beginEntry(tag).appendString("-> update(").appendRaw(Long.toHexString(handle)).appendString(",...)").newline();

        int statusCode = sdk.updateMediaSign(handle, data);

        AppLog.LOG.beginEntry(tag).appendString("<- update()").newline();
        return AstStatus.fromCodeOrThrow(statusCode);
    }

    public CryptoOutput complete() {
        AppLog.LOG.beginEntry(tag).appendString("-> complete(").appendRaw(Long.toHexString(handle)).appendString(",...)").newline();

        ByteArrayOutputStream resultBuffer = new ByteArrayOutputStream();
        int status = sdk.finalMediaSign(handle, resultBuffer);
        // The status is stored alongside the buffer and is not checked here.
        CryptoOutput result = new CryptoResult(resultBuffer, status);

        AppLog.LOG.beginEntry(tag).appendString("<- complete()").newline();
        return result;
    }

    public AstStatus init() {
        AppLog.LOG.beginEntry(tag).appendString("-> init(").appendRaw(Long.toHexString(handle)).appendString(",...)").newline();

        int statusCode = sdk.initMediaSign(handle);

        AppLog.LOG.beginEntry(tag).appendString("<- init()").newline();
        return AstStatus.fromCodeOrThrow(statusCode);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        // Runs after super.finalize(), and the handle is freed only when the garbage collector
        // finalizes this object.
        sdk.destroyMediaSign(handle);
    }

}
