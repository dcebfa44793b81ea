/*
 * Gates update and info-URL requests for a product type on SDK state, and forwards valid ones to
 * an SDK interface by the product's numeric code. Both request methods check in the same order: an
 * uninitialized SDK is refused first, then a null product type, and only otherwise is the code
 * passed on. A refusal is reported twice, as an UpdateStatus to the operation listener and as an
 * SdkErrorCode value to the error handler.
 */
package app.activation;

import android.content.Intent;

import app.bridge.OperationListener;
import app.bridge.ServerCallbacks;
import app.bridge.StateListener;
import app.bridge.model.ProductType;
import app.bridge.model.UpdateStatus;
import app.util.FieldClearer;
import com.selrira.midapp.ast.sdk.sdkapi.AstSdkImpl;
import com.selrira.midapp.ast.sdk.sdkapi.SdkErrorCode;
import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;
import com.selrira.midapp.ast.sdk.sdkapi.SdkState;

public class SdkUpdateHandler implements StateListener {

    private static final String TAG = "API";
    private final SdkInterface sdkInterface = new SdkInterface();
    private final ServerCallbacks errorHandler;
    private final AstSdkImpl sdkApi;
    private final OperationListener listener;

    public SdkUpdateHandler(AstSdkImpl sdkApi, OperationListener listener, ServerCallbacks errorHandler) {
        this.sdkApi = sdkApi;
        this.listener = listener;
        this.errorHandler = errorHandler;
    }

    /**
     * Carries no URI, so the caller must set data before starting it; FLAG_ACTIVITY_NEW_TASK lets
     * it start from a context that is not an activity.
     */
    public static Intent newViewIntent() {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public void startUpdate(ProductType deviceType) {

        AppLog.LOG.beginEntry(TAG).appendString("-> doStartUpdate(").appendEnum(deviceType).appendString(")").newline();
        // State is checked before the product type, so a null type on an uninitialized SDK is
        // reported as INVALID_STATE, not INVALID_DEVICE.
        if (sdkApi.getState() == SdkState.UNINITIALIZED) {
            listener.onUpdateBegin(deviceType, UpdateStatus.INVALID_STATE);
            errorHandler.onReport(deviceType, SdkErrorCode.UNEXPECTED_COMMAND_STATE_UNINITIALIZED.getCode());
            AppLog.LOG.beginEntry(TAG).appendString("<- onUpdateBegin(").appendEnum(UpdateStatus.INVALID_STATE).appendString(")").newline();
        } else if (deviceType != null) {
            // onUpdateBegin is not called on this path; this method calls it only when it refuses
            // the request.
            sdkInterface.doStartUpdate(deviceType.getCode());
            AppLog.LOG.beginEntry(TAG).appendString("<- doStartUpdate()").newline();
        } else {
            // deviceType is null on this path, so the listener and error handler both receive null
            // as the product.
            listener.onUpdateBegin(deviceType, UpdateStatus.INVALID_DEVICE);
            errorHandler.onReport(deviceType, SdkErrorCode.INVALID_DEVICE_TYPE.getCode());
            AppLog.LOG.beginEntry(TAG).appendString("<- doStartUpdate(").appendEnum(UpdateStatus.INVALID_DEVICE).appendString(")").newline();
        }
    }

    @Override
    public void openInfoUrl(ProductType deviceType) {

        FieldClearer.logDebug(AppLog.LOG, TAG, "-> doOpenInfoUrl()");
        // Same order as startUpdate: an uninitialized state wins over a null product type.
        if (sdkApi.getState() == SdkState.UNINITIALIZED) {
            listener.onOpenInfoUrlEnd(deviceType, UpdateStatus.INVALID_STATE);
            errorHandler.onReport(deviceType, SdkErrorCode.UNEXPECTED_COMMAND_STATE_UNINITIALIZED.getCode());
            AppLog.LOG.beginEntry(TAG).appendString("<- onOpenInfoUrlEnd(").appendEnum(UpdateStatus.INVALID_STATE).appendString(")").newline();
        } else if (deviceType != null) {
            sdkInterface.doOpenInfoUrl(deviceType.getCode());
            AppLog.LOG.beginEntry(TAG).appendString("<- doOpenInfoUrl()").newline();
        } else {
            listener.onOpenInfoUrlEnd(deviceType, UpdateStatus.INVALID_DEVICE);
            errorHandler.onReport(deviceType, SdkErrorCode.INVALID_DEVICE_TYPE.getCode());
            AppLog.LOG.beginEntry(TAG).appendString("<- onOpenInfoUrlEnd(").appendEnum(UpdateStatus.INVALID_DEVICE).appendString(")").newline();
        }
    }
}
