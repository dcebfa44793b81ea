/*
 * Each constant carries an explicit sub-code from 1 to 5, read through getCode. The number, not
 * the ordinal, is what gets reported, so it stays stable if the constants are reordered.
 */
package app.activation;

/**
 * Alert sub-codes of PasswordCallbackDispatcher: an unchecked exception in the named keystore callback (component JNI_KEYSTORAGE_LISTENER).
 */
public enum CallbackErrorCode {
    UNCHECKED_EXCEPTION_ON_PASSWORD_IS_NOT_SET(1),
    UNCHECKED_EXCEPTION_ON_OPEN_KEYSTORAGE_END(2),
    UNCHECKED_EXCEPTION_ON_SET_PASSWORD_END(3),
    UNCHECKED_EXCEPTION_ON_CHANGE_PASSWORD_END(4),
    UNCHECKED_EXCEPTION_ON_RESET_PASSWORD_END(5);

    private final int code;

    CallbackErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
