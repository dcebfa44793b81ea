/*
 * Eleven constants, each with an explicit sub-code from 1 to 11 read through getCode. The reported
 * number comes from the constructor argument and not the ordinal, so moving a constant keeps its
 * code.
 */
package app.activation;

/**
 * Alert sub-codes of SdkProxy: an unchecked exception in the named token call (component JNI_BT_DEVICE).
 */
public enum HwDeviceExceptionCode {
    UNCHECKED_EXCEPTION_DO_SET_DEVICE_NAME(1),
    UNCHECKED_EXCEPTION_DO_BATTERY_MEASUREMENT(2),
    UNCHECKED_EXCEPTION_IS_BT_DEVICE_CONNECTED(3),
    UNCHECKED_EXCEPTION_SHUTDOWN(4),
    UNCHECKED_EXCEPTION_SEND_ASM_DATA_TO_DEVICE(5),
    UNCHECKED_EXCEPTION_GET_SERIAL_NUMBER(6),
    UNCHECKED_EXCEPTION_GET_BT_FW_VERSION(7),
    UNCHECKED_EXCEPTION_GET_FW_VERSION(8),
    UNCHECKED_EXCEPTION_GET_DEVICE_NAME(9),
    UNCHECKED_EXCEPTION_START_CONNECT_HW_DEVICE(10),
    UNCHECKED_EXCEPTION_START_DETECT_HW_DEVICES(11);

    /**
     * Fixed per constant and never changed after construction.
     */
    private final int code;

    HwDeviceExceptionCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
