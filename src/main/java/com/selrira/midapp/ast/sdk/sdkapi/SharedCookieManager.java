/*
 * Exposes a cookie-clearing routine to native code and clears the shared HTTP cookie store when an
 * SDK setting asks for it. A failure while clearing is logged and raised as an alert.
 */
package com.selrira.midapp.ast.sdk.sdkapi;

import java.util.ArrayList;

import app.activation.ComponentId;
import app.activation.HttpTransfer;
import app.activation.NativeLoader;
import app.activation.AppLog;
import app.bridge.model.ProductType;

public class SharedCookieManager {

	private final static String TAG = AppLog.tagOf(SharedCookieManager.class);

	public SharedCookieManager() {
	}

	/**
	 * arc becomes the sub-code of an alert sent through a new SdkInterface with the virtual-device
	 * product and the JNI wrapper component codes.
	 */
	private static void showAlert(int arc) {
		SdkInterface sdkInterface = new SdkInterface();
		sdkInterface.doAlert(ProductType.VIRTUALDEVICE.getCode(),
				ComponentId.JNI_JAVA_WRAPPER.getCode(), arc);
	}

	/**
	 * Get plugin objects
	 * 
	 * @return plugin objects
	 */
	public static Object[][] getPlugins() {
		ArrayList<Object[]> plugins = new ArrayList<Object[]>();
		// A single entry: the native signature of CookieCleaner.
		plugins.add(NativeLoader.nativeSignature(CookieCleaner.class));

		Object[][] obj = new Object[plugins.size()][];
		plugins.toArray(obj);
		return obj;
	}

	public static class CookieCleaner {
		/**
		 * Clear the shared cookie store.
		 */
		public static void clearSharedCookies(int productType) {
			// Any Throwable is caught, so a failure never reaches the caller.
			try {
				HttpTransfer.clearCookieStore();

			} catch (Throwable t) {
				AppLog.LOG.beginEntry(TAG).append("onClearSharedCookies() throws exception (").append(t).append(")").newline();
				showAlert(ErrorCode.UNCHECKED_EXCEPTION_ON_CLEAR_SHARED_COOKIES
						.getCode());
			}
		}
	}

	public static void clearSharedCookiesIfNeeded() {
		SdkInterface sdkInterface = new SdkInterface();
		int int_enableCookieClearer = sdkInterface.nb_15();
		// Only -1 leads on to clearing; any other value returns at once.
		if (int_enableCookieClearer != -1) {
			return;
		}

		Object[] pa;
		pa = sdkInterface.nb_12(0L);
		int productType = (int) pa[0];
		CookieCleaner.clearSharedCookies(productType);
	}

}
