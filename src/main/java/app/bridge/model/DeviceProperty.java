/*
 * Keys for device information sent through ServerCallbacks.onInformationAvailable, with codes 0 to
 * 14 in declaration order. fromCode also finds deprecated constants, such as code 7, and returns
 * null for codes below 0 or above 14.
 */
package app.bridge.model;

public enum DeviceProperty {
    LOCAL_KS_DEVICE_NAME(0),
    DEVICE_SERIAL_NUMBER(1),
    SERVER_SUPPORTS_PROPERTIES(2),
    FOCUS_CHANGED(3),
    DEVICE_HARDWARE_VERSION(4),
    UNSUPPORTED_HOST_DEVICE(5),
    DEVICE_ID(6),
    @Deprecated DEVICE_FIRMWARE_VERSION(7),
    @Deprecated DEVICE_BLUETOOTH_VERSION(8),
    @Deprecated DEVICE_PRODUCT_ID(9),
    SDK_VERSION(10),
    TENANT_ID(11),
    DEVICE_INFORMATION(12),
    OFFLINE_KEYSTORE_PASSWORD_RESET_NECESSARY(13),
    MASS_ACTIVATION_NECESSARY(14);

    int code;

    DeviceProperty(final int code) {
        this.code = code;
    }

    public static DeviceProperty fromCode(final int code) {
        for (final DeviceProperty type : values()) {

            if (type.code == code) {
                return type;
            }
        }

        return null;
    }
}
