/*
 * Owner of a property, with codes 0 to 2, used by the property get, set and synchronization calls;
 * fromCode returns null for unknown codes.
 */
package app.bridge.model;

public enum OwnerType {
    OWNER_DEVICE(0),
    OWNER_USER(1),
    OWNER_GROUP(2);

    int code;

    OwnerType(final int code) {
        this.code = code;
    }

    public static OwnerType fromCode(final int code) {
        for (final OwnerType type : values()) {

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
