/*
 * Wraps one native media decrypt handle from SdkInterface. The constructor creates the handle,
 * init3, update2 and complete2 pass it to the matching native calls, and finalize destroys it when
 * the object is collected. Every call logs entry and exit with the handle in hex under the
 * AstSdkImpl tag.
 */
package app.activation;

import app.bridge.api.result.CommandResult;
import app.bridge.model.AstStatus;

import com.selrira.midapp.ast.sdk.sdkapi.AstSdkImpl;
import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;

import java.io.ByteArrayOutputStream;

import static app.activation.AppLog.LOG;

public class MediaDecryptor {
    private static final String TAG = AppLog.tagOf(AstSdkImpl.class);

    private final SdkInterface sdk;
    private long handle;

    public MediaDecryptor() {
        sdk = new SdkInterface();
        LOG.beginEntry(TAG).appendString("-> MediaDecrypt()").newline();
        handle = sdk.createNewMediaDecrypt();
        LOG.beginEntry(TAG).appendString("<- MediaDecrypt(").appendRaw(Long.toHexString(handle)).appendString(")").newline();
    }

    public AstStatus init3(byte[] parameter) {
        LOG.beginEntry(TAG).appendString("-> init(").appendRaw(Long.toHexString(handle)).appendString(",...)").newline();
        // The native result code is turned into an AstStatus with fromCodeOrThrow, as in
        // complete2.
        int resultCode = sdk.initMediaDecrypt(handle, parameter);
        LOG.beginEntry(TAG).appendString("<- init()").newline();
        return AstStatus.fromCodeOrThrow(resultCode);
    }

    public AstStatus complete2() {
        LOG.beginEntry(TAG).appendString("-> complete(").appendRaw(Long.toHexString(handle)).appendString(",...)").newline();
        int resultCode = sdk.finalMediaDecrypt(handle);
        LOG.beginEntry(TAG).appendString("<- complete()").newline();
        return AstStatus.fromCodeOrThrow(resultCode);
    }

    public CommandResult update2(byte[] encrypt) {
        LOG.beginEntry(TAG).appendString("-> update(").appendRaw(Long.toHexString(handle)).appendString(",...)").newline();
        ByteArrayOutputStream responseStream = new ByteArrayOutputStream();
        // Native output is written into responseStream. Unlike in init3 and complete2, the raw
        // result code is not converted here but is handed to CommandResponse together with the
        // output.
        int resultCode = sdk.updateMediaDecrypt(handle, encrypt, responseStream);
        CommandResponse result = new CommandResponse(responseStream, resultCode);
        LOG.beginEntry(TAG).appendString("<- update()").newline();
        return result;
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();

        sdk.destroyMediaDecrypt(handle);
    }
}
