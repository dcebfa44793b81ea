/*
 * Severity of a message sent through onDisplayMessage: INFO 0, WARNING 1, ERROR 2; fromCode
 * returns null for any other code.
 */
package app.bridge.model;

public enum Severity {
    INFO(0),
    WARNING(1),
    ERROR(2);

    int code;

    Severity(final int code) {
        this.code = code;
    }

    public static Severity fromCode(final int code) {
        for (final Severity type : values()) {

            if (type.code == code) {
                return type;
            }
        }

        return null;
    }
}
