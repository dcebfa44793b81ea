/*
 * Each constant carries a fixed numeric sub-code from 1 to 5, read through getCode. The numbers
 * are set explicitly, so reordering the constants does not change them.
 */
package app.activation;

/**
 * Alert sub-codes of SdkCallbackRouter: an unchecked exception in the named identity callback (component JNI_MESSAGING_LISTENER).
 */
public enum CallbackAlertCode {
    UNCHECKED_EXCEPTION_ON_CREATE_IDENTITY_END(1),
    UNCHECKED_EXCEPTION_ON_EXPORT_IDENTITY_END(2),
    UNCHECKED_EXCEPTION_ON_GET_CERTIFICATES_END(3),
    UNCHECKED_EXCEPTION_ON_IMPORT_END(4),
    UNCHECKED_EXCEPTION_ON_DELETE_IDENTITY_END(5);

    private final int code;

    CallbackAlertCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
