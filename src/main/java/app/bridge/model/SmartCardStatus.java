/*
 * Smart card state passed with onTransportPinBegin, with codes 0 to 4 and SC_OK last at 4;
 * fromCode returns null for unknown codes.
 */
package app.bridge.model;

public enum SmartCardStatus {
    SC_BLOCKED(0),
    SC_INVALID(1),
    SC_NEED_PIN(2),
    SC_NEED_PUK_PIN(3),
    SC_OK(4);

    int code;

    SmartCardStatus(int code) {
        this.code = code;
    }

    public static SmartCardStatus fromCode(final int code) {
        for (final SmartCardStatus value : values()) {

            if (value.code == code) {
                return value;
            }
        }

        return null;
    }
}
