/*
 * Each constant maps to a fixed sub-code from 1 to 5 given in its constructor and read through
 * getCode. The numbers do not depend on declaration order.
 */
package app.activation;

/**
 * Alert sub-codes of DeviceBridge: an unchecked exception in the named offline-function callback (component JNI_OFFLINE_FUNCTIONS_LISTENER).
 */
public enum ListenerErrorCode {
    UNCHECKED_EXCEPTION_ON_PROVIDE_PIN_BEGIN(1),
    UNCHECKED_EXCEPTION_ON_PROVIDE_PIN_END(2),
    UNCHECKED_EXCEPTION_ON_GENERATE_OTP_END(3),
    UNCHECKED_EXCEPTION_ON_GENERATE_SECURE_SEQUENCE_END(4),
    UNCHECKED_EXCEPTION_ON_GET_RE_SYNCHRONIZATION_DATA_END(5);

    private final int code;

    ListenerErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
