/*
 * Reads application configuration values by ConfigKey through ServerCallbacks. A missing required
 * value, or a value of the wrong type, becomes an SdkStatusException that carries the key's own
 * SdkErrorCode. toParamSpec holds the per-key rules. getConfig and getConfigList consult it only
 * after they find a problem with the fetched value.
 */
package app.activation;

import app.bridge.ServerCallbacks;
import app.bridge.model.ConfigKey;
import com.selrira.midapp.ast.sdk.sdkapi.SdkErrorCode;
import com.selrira.midapp.ast.sdk.sdkapi.SdkStatusException;

import java.util.List;

/*
 * Helper class for getting config values and checking them against the
 * null and type errors in {@link SdkErrorCode}
 */
public class ConfigReader {
	/**
	 * Every SdkStatusException raised by this reader reports this component as its source.
	 */
	private final static ComponentId errorSource = ComponentId.ROUTER; 
	
	/**
	 * Per-key validation rule; nullError is left null only for the optional keys, whose absence is
	 * never reported.
	 */
	private class ConfigParamSpec {
		SdkErrorCode nullError, typeError;
		boolean required;

		public ConfigParamSpec(SdkErrorCode nullError, SdkErrorCode typeError, boolean required) {
			this.nullError = nullError;
			this.typeError = typeError;
			this.required = required;
		}
	};

	private final ServerCallbacks callbacks;

	public ConfigReader(ServerCallbacks callbacks) {
		this.callbacks = callbacks;
	}
	
	/**
	 * Unsupported keys, listed or not, throw an unchecked RuntimeException, but only when a lookup
	 * actually needs the spec, so a correctly typed value for such a key still passes through
	 * getConfig.
	 */
	private ConfigParamSpec toParamSpec(ConfigKey paramName) {
		switch (paramName) {
		case USER_CREDENTIALS_PATH:
		case WEB_VIEW_BASIC_AUTH:
		case BROWSER_ERROR_CODES:
		case LANGUAGE:
			throw new RuntimeException("ConfigParameter not supported");
		case BLUETOOTH_DISABLE_TIMEOUT:
			return new ConfigParamSpec(SdkErrorCode.PARAM_BLUETOOTH_DISABLE_TIMEOUT_NULL, SdkErrorCode.PARAM_BLUETOOTH_DISABLE_TIMEOUT_TYPE, true);
		case CERTIFICATE_POLICY:
			return new ConfigParamSpec(SdkErrorCode.PARAM_CERTIFICATE_POLICY_IS_NULL, SdkErrorCode.PARAM_CERTIFICATE_POLICY_TYPE, true);
		case SERVER_BUSY_TIMEOUT:
			return new ConfigParamSpec(SdkErrorCode.PARAM_SERVER_BUSY_TIMEOUT_IS_NULL, SdkErrorCode.PARAM_SERVER_BUSY_TIMEOUT_TYPE, true);
		case CONNECTION_RETRY_INTERVAL:
			return new ConfigParamSpec(SdkErrorCode.PARAM_CONNECTION_RETRY_INTERVAL_IS_NULL, SdkErrorCode.PARAM_CONNECTION_RETRY_INTERVAL_TYPE,  true); 
		case CONNECTION_RETRY_COUNTER:
			return new ConfigParamSpec(SdkErrorCode.PARAM_CONNECTION_RETRY_COUNTER_IS_NULL, SdkErrorCode.PARAM_CONNECTION_RETRY_COUNTER_TYPE,  true);
		case WEB_VIEW_ERROR_PAGE: 
			return new ConfigParamSpec(null, SdkErrorCode.PARAM_WEBVIEW_ERROR_PAGE_TYPE, false);
		case USE_DEVICE_NAME_SOFTWARE: 
			return new ConfigParamSpec(SdkErrorCode.PARAM_USE_DEVICE_NAME_SOFTWARE_IS_NULL, SdkErrorCode.PARAM_USE_DEVICE_NAME_SOFTWARE_TYPE,  true);
		case USE_DEVICE_NAME_HARDWARE:
			return new ConfigParamSpec(SdkErrorCode.PARAM_USE_DEVICE_NAME_HARDWARE_IS_NULL, SdkErrorCode.PARAM_USE_DEVICE_NAME_HARDWARE_TYPE,  true);
		case ALLOWED_HOST_DEVICES:
			return new ConfigParamSpec(SdkErrorCode.PARAM_ALLOWED_HOST_DEVICES_IS_NULL, SdkErrorCode.PARAM_ALLOWED_HOST_DEVICES_TYPE,  true);
		case WHITELIST:
			return new ConfigParamSpec(null, SdkErrorCode.PARAM_INVALID_WHITELIST_TYPE,  false);
		case CONFIG_BUNDLE:
			return new ConfigParamSpec(null, SdkErrorCode.PARAM_CONFIG_BUNDLE_TYPE,  false);
		case ALLOW_OFFLINE_PIN_VERIFICATION:
			return new ConfigParamSpec(SdkErrorCode.PARAM_ALLOW_OFFLINE_PIN_VERIFICATION_NULL, SdkErrorCode.PARAM_ALLOW_OFFLINE_PIN_VERIFICATION_TYPE,  true);
		default:
			throw new RuntimeException("ConfigParameter not supported");
		}
	}

	/**
	 * Example: for WHITELIST with no stored value the spec is not required, so the type check is
	 * skipped and null is returned; for SERVER_BUSY_TIMEOUT the same case throws its IS_NULL code.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getConfig(Class<T> clazzType, ConfigKey paramName) throws SdkStatusException {
		Object configParameter = callbacks.getAppConfigParameter(paramName);
		if(configParameter == null) {
			if (toParamSpec(paramName).required) {
				throw new SdkStatusException(errorSource, toParamSpec(paramName).nullError.getCode());
			}
		}
		// The null guard keeps an absent optional value from being treated as a type mismatch.
		if (configParameter != null && !clazzType.isInstance(configParameter)) {
			throw new SdkStatusException(errorSource, toParamSpec(paramName).typeError.getCode());
		}
		return clazzType.cast(configParameter);
	}

	public List<String> getConfigList(ConfigKey paramName) throws SdkStatusException {
		Object configParameter = callbacks.getAppConfigParameter(paramName);

		// The null test comes first, so the spec is looked up only when the value is missing.
		if (configParameter == null && toParamSpec(paramName).required) {
			throw new SdkStatusException(errorSource, toParamSpec(paramName).nullError.getCode());
		}
		
		try {
			return (List<String>) configParameter;
		} catch (ClassCastException e) {
			throw new SdkStatusException(errorSource, toParamSpec(paramName).typeError.getCode());
		}
	}
}
