/*
 * Value types, each with an int code, where INVALID uses -1; fromCode scans values() and returns
 * null for a code it lacks, such as 5.
 */
package app.bridge.model;

public enum AsnType {
    INVALID(-1),
    OCTETSTRING(0),
    INTEGER(1),
    BOOLEAN(2),
    UTF8STRING(3),
    DATE(4);

    int code;

    AsnType(final int i) {
        this.code = i;
    }

    public static AsnType fromCode(final int code) {
        for (final AsnType type : values()) {

            if (type.code == code) {
                return type;
            }
        }

        return null;
    }

    public int getCode() {
        return code;
    }
}
