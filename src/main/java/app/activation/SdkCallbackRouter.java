/*
 * Routes native completion results to a single MessagingListener held in a static field, which
 * each constructor call replaces, so the last router built wins. dispatchEnd pulls one pending
 * result through SdkInterface and feeds the same data array to all five static callback classes.
 * getParameters collects their native signatures from NativeLoader. Each callback converts the int
 * code with AstStatus.fromCodeOrThrow and forwards it. Any Throwable, from the conversion or from
 * the listener, is logged and raised as an alert with its own CallbackAlertCode instead of
 * propagating.
 */
package app.activation;

import app.bridge.messaging.MessagingListener;
import app.bridge.model.AstStatus;
import app.bridge.model.ProductType;
import app.util.FieldClearer;
import com.selrira.midapp.ast.sdk.sdkapi.SdkInterface;

import java.util.ArrayList;
import java.util.List;

public class SdkCallbackRouter {
	
	private static final String TAG = AppLog.tagOf(SdkCallbackRouter.class);
	
	/**
	 * Static and shared by every instance; it stays null until the first constructor runs.
	 */
	static MessagingListener callbackTarget;
	
	public SdkCallbackRouter(MessagingListener callbackMgr) {
		callbackTarget = callbackMgr;
	}
	
	/**
	 * Sends the alert with VIRTUALDEVICE, the JNI_MESSAGING_LISTENER component code and the given
	 * code, using a new SdkInterface each time.
	 */
	private static void showAlert(int code) {
		new SdkInterface().doAlert(ProductType.VIRTUALDEVICE.getCode(),
				ComponentId.JNI_MESSAGING_LISTENER.getCode(), code);
	}
	
	// Fetches the pending native result and hands it to every identity callback
	public static void dispatchEnd() {
        SdkInterface sdkInterface=new SdkInterface();
        int	type	= sdkInterface.nb_15();
        // A result is fetched only when nb_15 returns -1; any other value leaves every callback
        // uncalled.
        if (type == -1) {
            // Read by position: index 0 is the result code for every callback, and indexes 1 to 3
            // hold byte arrays. The array must have at least four entries with those types.
            // Otherwise dispatchEnd throws here, outside any callback's try.
            Object[] data = sdkInterface.nb_12(0L);
            // All five callbacks run in this fixed order for every fetched result, so each
            // listener method receives it.
            CreateIdentityCallback
                    .createIdentityEnd((Integer) data[0], (byte[]) data[1],
                            (byte[]) data[2]);
            ExportIdentityCallback
                    .exportIdentityEnd((Integer) data[0], (byte[]) data[1]);
            GetCertificatesCallback
            		.getCertificatesEnd((Integer) data[0], (byte[]) data[1],
                            (byte[]) data[2], (byte[]) data[3]);
            ImportCallback
            		.importEnd((Integer) data[0]);
            DeleteIdentityCallback
            		.deleteIdentityEnd((Integer) data[0]);
        } 
	}
	
	/**
	 * The rows follow the same order as the five callback classes, copied into a new array of
	 * exactly that size.
	 */
	public Object[][] getParameters() {
        List<Object[]> list = new ArrayList<Object[]>();
        list.add(NativeLoader.nativeSignature(CreateIdentityCallback.class));
        list.add(NativeLoader.nativeSignature(ExportIdentityCallback.class));
        list.add(NativeLoader.nativeSignature(GetCertificatesCallback.class));
        list.add(NativeLoader.nativeSignature(ImportCallback.class));
        list.add(NativeLoader.nativeSignature(DeleteIdentityCallback.class));

        Object[][] array = new Object[list.size()][];
        list.toArray(array);
        return array;
    }

	public static class CreateIdentityCallback {
		public static void createIdentityEnd(final int resultCode,
				final byte[] identity, final byte[] identityHash) {

			FieldClearer.logDebug(AppLog.LOG, TAG,
                    "onCreateIdentityEnd()");

			try {
				// The conversion sits inside the try, so an unknown code becomes an alert rather
				// than an exception thrown to the caller.
				callbackTarget.onCreateIdentityEnd(AstStatus.fromCodeOrThrow(resultCode),
                        identity, identityHash);

			} catch (Throwable t) {
                AppLog.LOG.beginEntry(TAG).appendString("onCreateIdentityEnd() throws exception (").appendThrowable(t).appendString(")").newline();
                showAlert(CallbackAlertCode.UNCHECKED_EXCEPTION_ON_CREATE_IDENTITY_END.getCode());
			}
		}
	}
	
	public static class ExportIdentityCallback {
		public static void exportIdentityEnd(final int resultCode,
                final byte[] exportedData) {
			
			// Logs the status through fromCode before the try, ahead of the throwing conversion.
			AppLog.LOG.beginEntry(TAG).appendString("onExportIdentityEnd(")
					.appendEnum(AstStatus.fromCode(resultCode))
					.appendString(")").newline();
			
			try {
				callbackTarget.onExportIdentityEnd(AstStatus.fromCodeOrThrow(resultCode),
                        exportedData);
				
			} catch (Throwable t) {
				AppLog.LOG.beginEntry(TAG).appendString("onExportIdentityEnd() throws exception (").appendThrowable(t).appendString(")").newline();
                showAlert(CallbackAlertCode.UNCHECKED_EXCEPTION_ON_EXPORT_IDENTITY_END.getCode());
			}
		}
		
	}
	
	public static class GetCertificatesCallback {
		public static void getCertificatesEnd(final int resultCode,
				final byte[] individualCert, final byte[] issuerEntCert, final byte[] operatorCert) {
			
			FieldClearer.logDebug(AppLog.LOG, TAG,
                    "onGetCertificatesEnd()");
			
			try {
				// The three certificate arrays are forwarded unchanged in the order received.
				callbackTarget.onGetCertificatesEnd(AstStatus.fromCodeOrThrow(resultCode),
                        individualCert, issuerEntCert, operatorCert);
				
			} catch (Throwable t) {
				AppLog.LOG.beginEntry(TAG).appendString("onGetCertificatesEnd() throws exception (").appendThrowable(t).appendString(")").newline();
                showAlert(CallbackAlertCode.UNCHECKED_EXCEPTION_ON_GET_CERTIFICATES_END.getCode());
			}
		}
	}
	
	public static class ImportCallback {
		public static void importEnd(final int resultCode) {
			
			FieldClearer.logDebug(AppLog.LOG, TAG, "onImportEnd()");
			
			try {
				// Carries only a status; no data comes from the array beyond index 0.
				callbackTarget.onImportEnd(AstStatus.fromCodeOrThrow(resultCode));
				
			} catch (Throwable t) {
				AppLog.LOG.beginEntry(TAG).appendString("onImportEnd() throws exception (").appendThrowable(t).appendString(")").newline();
                showAlert(CallbackAlertCode.UNCHECKED_EXCEPTION_ON_IMPORT_END.getCode());
			}
		}
	}
	
	public static class DeleteIdentityCallback {
		public static void deleteIdentityEnd(final int resultCode) {

			FieldClearer.logDebug(AppLog.LOG, TAG, "onDeleteIdentityEnd()");
			
			try {
				// Same pattern as the import callback, with its own alert code.
				callbackTarget.onDeleteIdentityEnd(AstStatus.fromCodeOrThrow(resultCode));
				
			} catch (Throwable t) {
				AppLog.LOG.beginEntry(TAG).appendString("onDeleteIdentityEnd() throws exception (").appendThrowable(t).appendString(")").newline();
                showAlert(CallbackAlertCode.UNCHECKED_EXCEPTION_ON_DELETE_IDENTITY_END.getCode());
			}
		}
	}
}
