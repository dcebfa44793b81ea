/*
 * Reason passed with ServerCallbacks.onUrlBlocked. UNKNOWN_ERROR has code -1 and the other
 * constants run from 1 to 8, so code 0 has no constant, and fromCode returns null for it as for
 * any other unmatched int.
 */
package app.bridge.model;

public enum SecurityError {
    UNKNOWN_ERROR(-1),
    WHITE_LIST_ERROR(1),
    CERTIFICATE_ERROR(2),
    CERTS_FROM_SERVER_EMPTY(3),
    TRUSTED_CERTS_EMPTY(4),
    SCREEN_OVERLAY_ERROR(5),
    HTTP_ERROR(6),
    SECURITY_MONITOR_ERROR(7),
    UNINTENDED_CHANNEL(8);

    int code;

    SecurityError(final int code) {
        this.code = code;
    }

    public static SecurityError fromCode(final int code) {
        for (final SecurityError type : values()) {

            if (type.code == code) {
                return type;
            }
        }

        return null;
    }
}
