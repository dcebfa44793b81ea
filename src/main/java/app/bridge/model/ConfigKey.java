/*
 * Keys of host configuration entries that the SDK requests through
 * ServerCallbacks.getAppConfigParameter, numbered 0 to 15 in declaration order. Each constant is
 * built from a string and an int, and lookup works on the int alone.
 */
package app.bridge.model;

public enum ConfigKey {
    WHITELIST("whitelist", 0),
    CONFIG_BUNDLE("configBundle", 1),
    USER_CREDENTIALS_PATH("userCredentialsPath", 2),
    CERTIFICATE_POLICY("certificatePolicy", 3),
    SERVER_BUSY_TIMEOUT("serverBusyTimeout", 4),
    CONNECTION_RETRY_COUNTER("connectionRetryCounter", 5),
    CONNECTION_RETRY_INTERVAL("connectionRetryInterval", 6),
    WEB_VIEW_ERROR_PAGE("webViewErrorPage", 7),
    USE_DEVICE_NAME_SOFTWARE("useDeviceNameSoftware", 8),
    USE_DEVICE_NAME_HARDWARE("useDeviceNameHardware", 9),
    WEB_VIEW_BASIC_AUTH("WebViewBasicAuth", 10),
    BROWSER_ERROR_CODES("BrowserErrorCodes", 11),
    LANGUAGE("Languange", 12),
    ALLOWED_HOST_DEVICES("allowedHostDevicesAndroid", 13),
    ALLOW_OFFLINE_PIN_VERIFICATION("AllowOfflinePinVerification", 14),
    BLUETOOTH_DISABLE_TIMEOUT("BluetoothDisableTimeout", 15);

    int value;

    ConfigKey(final String cliKey, final int value) {
        this.value = value;
    }

    /**
     * Scans the constants for a matching int: 7 yields WEB_VIEW_ERROR_PAGE, while 16 or -1 yield
     * null.
     */
    public static ConfigKey fromValue(final int value) {
        for (final ConfigKey type : values()) {

            if (type.value == value) {
                return type;
            }
        }

        return null;
    }
}
