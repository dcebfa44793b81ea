/*
 * Kind of PIN request passed with onPinRequiredBegin, with codes 0 to 2 and TRANSPORT_PIN
 * deprecated; fromCode returns null for unknown codes.
 */
package app.bridge.model;

public enum PinEvent {
    @Deprecated TRANSPORT_PIN(0),
    TRANSACTION(1),
    PREVIOUS_PIN_WRONG(2);

    int code;

    PinEvent(final int code) {
        this.code = code;
    }

    public static PinEvent fromCode(final int code) {
        for (final PinEvent type : values()) {

            if (type.code == code) {
                return type;
            }
        }

        return null;
    }
}
