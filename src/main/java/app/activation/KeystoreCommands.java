/*
 * Runs the four keystore password commands on the native SdkInterface once the AstSdkImpl has left
 * the UNINITIALIZED state. While it is uninitialized, each command reports INVALID_STATE through
 * the ResultListener and UNEXPECTED_COMMAND_STATE_UNINITIALIZED through ServerCallbacks instead of
 * calling native code. Password arrays are zeroed in both branches, so callers get them back
 * filled with zeros.
 */
package app.activation;

import app.bridge.KeystoreHandler;
import app.bridge.ResultListener;
import app.bridge.ServerCallbacks;
import app.bridge.model.AstStatus;
import app.bridge.model.ProductType;
import com.selrira.midapp.ast.sdk.sdkapi.AstSdkImpl;
import com.selrira.midapp.ast.sdk.sdkapi.SdkErrorCode;
import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;
import com.selrira.midapp.ast.sdk.sdkapi.SdkState;

import java.util.Arrays;

public class KeystoreCommands implements KeystoreHandler {
	
	/**
	 * The tag is taken from AstSdkImpl, so these entries are logged under that class's name.
	 */
	private static final String TAG = AppLog.tagOf(AstSdkImpl.class);
	
	public KeystoreCommands(final AstSdkImpl sdk, final ResultListener listener1, final ServerCallbacks listener2) {
		this.sdkApi = sdk;
		this.statusCallback = listener1;
		this.completionListener = listener2;
	}

    /**
     * Set all bytes in the array to zero.
     * 
     * @param data the array, may be null.
     */
    protected static void wipe(byte[] data) {
        // Zeroing in place is what lets the commands below clear the caller's password bytes.
        if (data != null) Arrays.fill(data, (byte) 0);
    }
    
	public void openKeystorage(byte[] password) {
		if (this.sdkApi.getState() == SdkState.UNINITIALIZED) {
			AppLog.LOG.beginEntry(TAG).appendString("-> doOpenKeystorage(...)").newline();
			wipe(password);
			// Each command reports through a different ResultListener method: open uses
			// onStatusProgress with -1 and 0, change onErrorProgress, reset onError and set
			// onStatus.
			this.statusCallback.onStatusProgress(AstStatus.INVALID_STATE, -1, 0);
			this.completionListener.onReport(ProductType.VIRTUALDEVICE, SdkErrorCode.UNEXPECTED_COMMAND_STATE_UNINITIALIZED.getCode());			
			AppLog.LOG.beginEntry(TAG).appendString("<- onOpenKeystorageEnd(AstStatus.INVALID_STATE, -1, 0)").newline();
		}
		else {
			// Zeroing happens only after the native call returns, so the native side sees the real
			// bytes.
			this.nativeSdk.doOpenKeystorage(password);
	        wipe(password);
		}
	}

	public void changePassword(byte[] oldPassword, byte[] newPassword) {
		if (this.sdkApi.getState() == SdkState.UNINITIALIZED) {
			AppLog.LOG.beginEntry(TAG).appendString("-> doChangePassword(...)").newline();
			wipe(oldPassword);
			wipe(newPassword);
			this.statusCallback.onErrorProgress(AstStatus.INVALID_STATE, -1, 0);
			this.completionListener.onReport(ProductType.VIRTUALDEVICE, SdkErrorCode.UNEXPECTED_COMMAND_STATE_UNINITIALIZED.getCode());			
			AppLog.LOG.beginEntry(TAG).appendString("<- onChangePasswordEnd(AstStatus.INVALID_STATE, -1, 0)").newline();
		}
		else {
			// Both arrays are zeroed after the change, old first.
			this.nativeSdk.doChangePassword(oldPassword, newPassword);
	        wipe(oldPassword);
	        wipe(newPassword);
		}
	}
	
	public void resetPassword(byte[] password) {
		if (this.sdkApi.getState() == SdkState.UNINITIALIZED) {
			AppLog.LOG.beginEntry(TAG).appendString("-> doResetPassword(...)").newline();
			wipe(password);
			this.statusCallback.onError(AstStatus.INVALID_STATE);
			this.completionListener.onReport(ProductType.VIRTUALDEVICE, SdkErrorCode.UNEXPECTED_COMMAND_STATE_UNINITIALIZED.getCode());			
			AppLog.LOG.beginEntry(TAG).appendString("<- onResetPasswordEnd(AstStatus.INVALID_STATE)").newline();
		}
		else {
			this.nativeSdk.doResetPassword(password);
	        wipe(password);
		}
	}

	public void setPassword(byte[] password) {
		if (this.sdkApi.getState() == SdkState.UNINITIALIZED) {
			AppLog.LOG.beginEntry(TAG).appendString("-> doSetPassword(...)").newline();
			wipe(password);
			this.statusCallback.onStatus(AstStatus.INVALID_STATE);
			this.completionListener.onReport(ProductType.VIRTUALDEVICE, SdkErrorCode.UNEXPECTED_COMMAND_STATE_UNINITIALIZED.getCode());			
			AppLog.LOG.beginEntry(TAG).appendString("<- onSetPasswordEnd(AstStatus.INVALID_STATE)").newline();
		}
		else {
			this.nativeSdk.doSetPassword(password);
	        wipe(password);
		}
	}

    // Members
	private final SdkInterface nativeSdk = new SdkInterface();
	/**
	 * Only its state is consulted, before each command.
	 */
	private final AstSdkImpl sdkApi;
	/**
	 * Package-private and not final, unlike sdkApi.
	 */
	ResultListener statusCallback;
    ServerCallbacks completionListener;

}
