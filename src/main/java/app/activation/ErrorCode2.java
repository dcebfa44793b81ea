package app.activation;

public enum ErrorCode2
{
    NATIVE_NULL_PARAMETER(0x4),
    INVALID_URL_FORMAT(0x3e8),
    TRUSTED_CERTS_PEM_READ_ERROR(0x3e9),
    ;

    public int getCode() {
        return code;
    }

    public int code;

    ErrorCode2(int code) {
        this.code = code;
    }
}
