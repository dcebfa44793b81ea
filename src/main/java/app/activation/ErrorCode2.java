/*
 * Lists numeric error codes for null parameters, URL and certificate problems, and the steps of
 * anonymous activation.
 */
package app.activation;

public enum ErrorCode2
{
    NATIVE_NULL_PARAMETER(0x4),
    /**
     * From here on the codes run consecutively, from 0x3e8 (1000) to 0x3ee (1006).
     */
    INVALID_URL_FORMAT(0x3e8),
    TRUSTED_CERTS_PEM_READ_ERROR(0x3e9),
    ANONYMOUS_ACTIVATION_CONFIG_NULL(0x3ea),
    ANONYMOUS_ACTIVATION_RUN_FAILED(0x3eb),
    ANONYMOUS_ACTIVATION_ON_LOGIN_BEGIN_INVALID_PARAMETER(0x3ec),
    ANONYMOUS_ACTIVATION_LOGIN_FAILED(0x3ed),
    ANONYMOUS_ACTIVATION_FAILED(0x3ee),
    ;

    public int getCode() {
        return code;
    }

    public int code;

    ErrorCode2(int code) {
        this.code = code;
    }
}
