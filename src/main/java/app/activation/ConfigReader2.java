/*
 * Wraps a ConfigReader built over the same ServerCallbacks and adds validation on top of it. The
 * constructor reads the config bundle path eagerly and hands it to ConfigStorage; it refuses to
 * build an instance when that read fails. The permission and host-device checks return an
 * AstStatus and report problems to the callbacks. Some reports go through a short-lived
 * CallbackThread, so they run on another thread. The remaining getters pass single keys through to
 * ConfigReader and propagate SdkStatusException.
 */
package app.activation;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import app.bridge.ServerCallbacks;
import app.bridge.model.AstStatus;
import app.bridge.model.ClientType;
import app.bridge.model.ConfigKey;
import app.bridge.model.DeviceProperty;
import app.bridge.model.ProductType;
import app.util.FieldClearer;
import com.selrira.midapp.ast.sdk.sdkapi.ContextHolder;
import com.selrira.midapp.ast.sdk.sdkapi.SdkErrorCode;
import com.selrira.midapp.ast.sdk.sdkapi.SdkStatusException;

import java.lang.reflect.Field;
import java.security.InvalidParameterException;
import java.util.List;

/**
 * Configuration parameters reader that checks configuration validity
 */
public class ConfigReader2  {

	private static final String TAG = AppLog.tagOf(ConfigReader2.class);
	public enum CertificatePolicy {SOFTWARE, HARDWARE, BOTH}
	/**
	 * Product type passed with every onReport call made from this class.
	 */
	private static final ProductType defaultDevice = ProductType.VIRTUALDEVICE;
	
	private ServerCallbacks sdkHandler;
	private final ConfigReader configParams;
	private final String configBundle;

	public ConfigReader2(ServerCallbacks serverHandler) {
		this.configParams = new ConfigReader(serverHandler);
		this.sdkHandler = serverHandler;
		
		// On failure the sub-code is reported synchronously and construction then aborts with
		// InvalidParameterException. No instance exists without a bundle path, and the final field
		// is either assigned or the constructor throws.
		try {
			this.configBundle = this.configParams.getConfig(String.class, ConfigKey.CONFIG_BUNDLE);
			ConfigStorage.INSTANCE.getInstance().setBundlePath(this.configBundle);
		}
		catch (SdkStatusException e) {
			sdkHandler.onReport(defaultDevice, e.subCode);
			throw new InvalidParameterException("Invalid AstConfigParameter.CONFIG_BUNDLE: " + e.subCode);
		}
	}	
	
	
	/**
	 * Reports the code on a new thread, so the caller gets its return status without waiting for
	 * onReport to finish.
	 */
	private void startDelayedCallback(int code){
		CallbackThread callbackHandler = new CallbackThread(code, sdkHandler);
		callbackHandler.start();
	}

    public AstStatus checkPhonePermission() {
        PackageManager pm = ContextHolder.INSTANCE.getContext().getPackageManager();
        String packageName = ContextHolder.INSTANCE.getContext().getPackageName();
        int currentapiVersion = Build.VERSION.SDK_INT;
        // Only API levels 26 through 28 (O to P) are checked. On any other level, or when the
        // permission is granted, OK is returned with no report.
        if (currentapiVersion >= Build.VERSION_CODES.O
                && currentapiVersion <= Build.VERSION_CODES.P
                && pm.checkPermission(Manifest.permission.READ_PHONE_STATE, packageName) == PackageManager.PERMISSION_DENIED) {
            startDelayedCallback(SdkErrorCode.ERROR_MISSING_READ_PHONE_STATE_PERMISSION.getCode());
            return AstStatus.INTERNAL_ERROR;

        } else return AstStatus.OK;
    }

  	private class CallbackThread extends Thread {
		ServerCallbacks listener;
		int code;
		
		public CallbackThread(int code, ServerCallbacks listener) {
			this.code = code;
			this.listener = listener;
		}
		
		@Override
		public void run(){
			listener.onReport(defaultDevice, code);
		}
	}
	  
    private String getAllowedHostDevices() throws SdkStatusException{
        
        return this.configParams.getConfig(String.class, ConfigKey.ALLOWED_HOST_DEVICES);
    }
    
	/**
	 * Returns OK when the device's smallestScreenWidthDp satisfies the configured limit. It
	 * returns INVALID_PARAMETER when the key cannot be read, and INVALID_STATE on a bad format, a
	 * reflection failure or a failed comparison.
	 */
	public AstStatus isHostDeviceAllowed2 () {
		
		Configuration config = ContextHolder.INSTANCE.getContext().getResources().getConfiguration();
    	String allowedHostDevices;
		try {
			allowedHostDevices = getAllowedHostDevices();
		} catch (SdkStatusException e) {
			
			startDelayedCallback(e.subCode);
			return AstStatus.INVALID_PARAMETER;
		}
		// Computed before the format check. For ".*" it is -1, but it is only used after the
		// wildcard return, once the regex guarantees a semicolon.
		int semicolon = allowedHostDevices.indexOf(';');
        AppLog.LOG.beginEntry(TAG).appendString("-> isHostDeviceAllowed()").newline();
		
        // Check if format of allowed host devices entry is correct 
        // wildcard, small..xlarge, < >, then three digits
		if (!allowedHostDevices.matches("^(\\.\\*|[<>][=](small|normal|large|xlarge)[;][<>][=][0-9]{3})")) {
			AppLog.LOG.beginEntry(TAG).appendString("<- isHostDeviceAllowed()").appendString(" regular expression not met: ").appendRaw(allowedHostDevices).newline();
			
			sdkHandler.onInformationAvailable(ClientType.SYSTEM, DeviceProperty.UNSUPPORTED_HOST_DEVICE, null);
			return AstStatus.INVALID_STATE;
		}
		
        // Wildcard then always allowed
		if (allowedHostDevices.equals(".*")) {
            FieldClearer.logDebug(AppLog.LOG, TAG,
                    "<- isHostDeviceAllowed() all devices allowed");
			return AstStatus.OK;
		}
		
        // get the value of the comparison, only the digits part
		String digitString = allowedHostDevices.substring(semicolon);
		digitString = digitString.trim();
		Boolean isGreaterEqual = false;
		if (digitString.contains(">="))
			isGreaterEqual = true;
		digitString = digitString.replaceAll("[><=;]", "");
        AppLog.LOG.beginEntry(TAG).appendString("-> isHostDeviceAllowed(")
            .appendRaw(digitString)
            .appendString(")")
            .appendString(" BuildVersion: ").appendInt(android.os.Build.VERSION.SDK_INT).newline();

		// compare the device's smallest screen width with the configured limit
		int maxSize = Integer.valueOf(digitString);
		try{
			// Read reflectively. Any failure, including a missing field, sends a delayed error
			// report and returns INVALID_STATE without the UNSUPPORTED_HOST_DEVICE signal.
			Field field = config.getClass().getDeclaredField("smallestScreenWidthDp");
			int smallestScreenWidthDpConst = field.getInt(config);
			AppLog.LOG.beginEntry(TAG).appendString("Devices API level is > 13 and devices smallestScreenWidthDp is ").appendInt(smallestScreenWidthDpConst).newline();
			// Example with a 540dp device: under "<=normal;<=600" it passes (540 <= 600). Under
			// ">=large;>=600" it fails and falls through to the unsupported-device report below.
			if ((smallestScreenWidthDpConst <= maxSize && isGreaterEqual == false) || 
						(smallestScreenWidthDpConst >= maxSize && isGreaterEqual == true) ) {

                    AppLog.LOG.beginEntry(TAG).appendString("<- isHostDeviceAllowed() true").newline();
					return AstStatus.OK;
				}
		} catch(Exception e){
			startDelayedCallback(SdkErrorCode.ERROR_ALLOWED_HOST_DEVICES_ACCESSING_DEVICE_CONFIG.getCode());
            FieldClearer.logDebug(AppLog.LOG, TAG,
                    "<- isHostDeviceAllowed() exception while reading smallestScreenWidthDp");
			return AstStatus.INVALID_STATE;
		}
		FieldClearer.logDebug(AppLog.LOG, TAG,
                "<- isHostDeviceAllowed() false");
		sdkHandler.onInformationAvailable(ClientType.SYSTEM, DeviceProperty.UNSUPPORTED_HOST_DEVICE, null);
		return AstStatus.INVALID_STATE;
	}
	

	
	public int getBluetoothDisableTimeout() throws SdkStatusException{
		return this.configParams.getConfig(Integer.class, ConfigKey.BLUETOOTH_DISABLE_TIMEOUT).intValue();
	}
	
	/**
	 * The match is exact and case-sensitive, so "Software" or any other value yields BOTH.
	 */
	public CertificatePolicy getCertificatePolicy() throws SdkStatusException{
		String param = this.configParams.getConfig(String.class, ConfigKey.CERTIFICATE_POLICY);
		
		if (param.equals("software") )
			return CertificatePolicy.SOFTWARE;
		if (param.equals("hardware"))
			return CertificatePolicy.HARDWARE;
		return CertificatePolicy.BOTH;
	}
	
	/**
	 * Returns the value cached at construction and does not throw, despite the declared exception.
	 */
	public String getConfigBundle() throws SdkStatusException {
		return this.configBundle;
	}
	
	
	public String getWebViewErrorPage() throws SdkStatusException{
		return this.configParams.getConfig(String.class, ConfigKey.WEB_VIEW_ERROR_PAGE);
	}
	
	public List<String> getWhitelist() throws SdkStatusException{
		return this.configParams.getConfigList(ConfigKey.WHITELIST);
	}
}
