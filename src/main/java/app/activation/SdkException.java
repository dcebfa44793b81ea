/*
 * Checked exception pairing an AstStatus with an SdkErrorCode. Neither a message nor a cause is
 * passed on, so getMessage returns null and callers read getStatus and getError instead.
 */
package app.activation;

import app.bridge.model.AstStatus;
import com.selrira.midapp.ast.sdk.sdkapi.SdkErrorCode;

public class SdkException extends Exception {

    private static final long serialVersionUID = -6185953297472679226L;
    private final AstStatus status;
    private final SdkErrorCode error;

    public SdkException(AstStatus status, SdkErrorCode error) {
        this.status = status;
        this.error = error;
    }

    public SdkErrorCode getError() {
        return error;
    }

    public AstStatus getStatus() {
        return status;
    }
}
