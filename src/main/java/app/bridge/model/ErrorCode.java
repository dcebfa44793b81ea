/*
 * Two codes, 0 for none and 1 for not available; fromCode returns null for any other int.
 */
package app.bridge.model;

public enum ErrorCode {
    NO_ERROR(0),
    NOT_AVAILABLE(1);

    int code;

    ErrorCode(final int code) {
        this.code = code;
    }

    public static ErrorCode fromCode(final int code) {
        for (final ErrorCode type : values()) {

            if (type.code == code) {
                return type;
            }
        }

        return null;
    }
}
