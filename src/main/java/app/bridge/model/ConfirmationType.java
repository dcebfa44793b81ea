/*
 * How a transaction passed to onTransactionBegin must be confirmed, with codes 0 to 3; fromCode
 * still finds the deprecated NO_CONFIRMATION and returns null for any other code.
 */
package app.bridge.model;

public enum ConfirmationType {
    @Deprecated NO_CONFIRMATION(0),
    CONFIRMATION_REQUIRED(1),
    SPLIT_CONFIRMATION(2),
    HARDWARE_CONFIRMATION(3);

    int code;

    ConfirmationType(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static ConfirmationType fromCode(final int code) {
        for (final ConfirmationType type : ConfirmationType.values()) {

            if (type.code == code) {
                return type;
            }
        }

        return null;
    }
}
