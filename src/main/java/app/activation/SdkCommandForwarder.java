/*
 * Gates four commands on the SDK state. When AstSdkImpl reports UNINITIALIZED, each command
 * answers its OfflineListener end-callback at once with INVALID_STATE and placeholder values such
 * as null or -1. It then reports UNEXPECTED_COMMAND_STATE_UNINITIALIZED through ServerCallbacks.
 * In every other state the command is forwarded to SdkInterface.
 */
package app.activation;

import app.bridge.OfflineListener;
import app.bridge.ResponseCallback;
import app.bridge.ServerCallbacks;
import app.bridge.model.AstStatus;
import app.bridge.model.ProductType;
import app.bridge.model.DialogResult;
import app.util.FieldClearer;
import com.selrira.midapp.ast.sdk.sdkapi.AstSdkImpl;
import com.selrira.midapp.ast.sdk.sdkapi.SdkErrorCode;
import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;
import com.selrira.midapp.ast.sdk.sdkapi.SdkState;

public class SdkCommandForwarder implements ResponseCallback {
	/**
	 * Built from AstSdkImpl, so log lines from this class carry that class's tag.
	 */
	private static final String TAG = AppLog.tagOf(AstSdkImpl.class);
	
	/**
	 * One SdkInterface per forwarder, created at construction and used for every forwarded
	 * command.
	 */
	private final SdkInterface sdkInterface = new SdkInterface();
	private final AstSdkImpl sdkHandler;
	private final OfflineListener callbackHandler;
	private final ServerCallbacks errorNotifier;
	
	public SdkCommandForwarder(final AstSdkImpl sdkHandler, final OfflineListener callbackHandler,
                               final ServerCallbacks errorNotifier) {
		this.sdkHandler = sdkHandler;
		this.callbackHandler  = callbackHandler;
		this.errorNotifier = errorNotifier;
	}
	
	public void reSynchronize() {
		// Only UNINITIALIZED is rejected; every other state forwards the command.
		if (sdkHandler.getState() == SdkState.UNINITIALIZED) { //error
			FieldClearer.logDebug(AppLog.LOG, TAG, "-> doGetReSynchronizationData()");
			
			// The listener callback runs before the error report, so the listener sees the result
			// first.
			callbackHandler.onGetReSynchronizationDataEnd(
					AstStatus.INVALID_STATE, null,-1);
			errorNotifier.onReport(ProductType.VIRTUALDEVICE, SdkErrorCode.UNEXPECTED_COMMAND_STATE_UNINITIALIZED.getCode());
			FieldClearer.logDebug(AppLog.LOG, TAG,
                    "<- onGetReSynchronizationDataEnd(AstStatus.INVALID_STATE, null, -1)");
		} else {
			sdkInterface.doGetReSynchronizationData(); //normal behavior
		}
	}
	
    @Override
	public void onDialogResult(final DialogResult dialogResult, final byte[] pin) {
		if (sdkHandler.getState() == SdkState.UNINITIALIZED) { //error
			AppLog.LOG.beginEntry(TAG).appendString("-> doProvidePin(")
                .appendEnum(dialogResult).appendString(", ...)")
                .newline();
			// Wiped before the callbacks run, so the rejected PIN bytes are not kept.
			InputValidator.wipe(pin);
			callbackHandler.onProvidePinEnd(AstStatus.INVALID_STATE, -1, 0);
			errorNotifier.onReport(ProductType.VIRTUALDEVICE, SdkErrorCode.UNEXPECTED_COMMAND_STATE_UNINITIALIZED.getCode());
			FieldClearer.logDebug(AppLog.LOG, TAG,
                    "<- onProvidePinEnd(AstStatus.INVALID_STATE, -1, 0)");
		} else {
			try {
				// On a validation failure, the status and error code reported come from the
				// SdkException, and the method returns before the PIN reaches SdkInterface.
				InputValidator.validate(dialogResult);
			} catch (final SdkException e) {
				AppLog.LOG.beginEntry(TAG).appendString("-> doProvidePin(")
                    .appendEnum(dialogResult).appendString(", ...)")
                    .newline();
				callbackHandler.onProvidePinEnd(e.getStatus(), -1, 0);
				errorNotifier.onReport(ProductType.VIRTUALDEVICE, e.getError().getCode());
				FieldClearer.logDebug(AppLog.LOG, TAG,
                        "<- onProvidePinEnd(AstStatus.INVALID_STATE, -1, 0)");
				return;
			}
			// Only the dialog result's code crosses to SdkInterface. The PIN is wiped after
			// doProvidePin returns, so that call must not keep the array for later use.
			sdkInterface.doProvidePin(dialogResult.getCode(), pin); // normal behavior
			InputValidator.wipe(pin);
		}
	}
    
    @Override
	public void onData(final byte[] pin) {
		// Treated as an OTP request: the bytes go to doGenerateOtp unchanged and are not wiped
		// here.
		if (sdkHandler.getState() == SdkState.UNINITIALIZED) { //error
			FieldClearer.logDebug(AppLog.LOG, TAG, "-> doGenerateOtp(...)");
			
			callbackHandler.onGenerateOtpEnd(
					AstStatus.INVALID_STATE, null);
			errorNotifier.onReport(ProductType.VIRTUALDEVICE, SdkErrorCode.UNEXPECTED_COMMAND_STATE_UNINITIALIZED.getCode());
			FieldClearer.logDebug(AppLog.LOG, TAG,
                    "<- onGenerateOtpEnd(AstStatus.INVALID_STATE, null)");
		} else {
			sdkInterface.doGenerateOtp(pin); //normal behavior
		}
	}

    public void generateSecureSequence(final byte[] pin) {
		if (sdkHandler.getState() == SdkState.UNINITIALIZED) { //error
			FieldClearer.logDebug(AppLog.LOG, TAG,
                    "-> doGenerateSecureSequence(...)");
			
			// On rejection the listener receives INVALID_STATE with a null result.
			callbackHandler.onGenerateSecureSequenceEnd(
					AstStatus.INVALID_STATE, null);
			errorNotifier.onReport(ProductType.VIRTUALDEVICE, SdkErrorCode.UNEXPECTED_COMMAND_STATE_UNINITIALIZED.getCode());
			FieldClearer.logDebug(AppLog.LOG, TAG,
                    "<- onGenerateSecureSequenceEnd(AstStatus.INVALID_STATE, null)");
		} else {
			sdkInterface.doGenerateSecureSequence(pin); //normal behavior
		}
    }
}
