/*
 * Kinds of client, with codes 0 to 6 that match declaration order; fromCode returns null for any
 * code outside that range.
 */
package app.bridge.model;

public enum ClientType {
    MIDENTITY_MINI(0),
    MIDENTITY_AIR(1),
    MIDENTITY_AIR_PLUS(2),
    VIRTUAL_DEVICE(3),
    SSMS(4),
    SYSTEM(5),
    SDK(6);

    int code;

    ClientType(final int code) {
        this.code = code;
    }

    public static ClientType fromCode(final int code) {
        for (final ClientType type : values()) {

            if (type.code == code) {
                return type;
            }
        }

        return null;
    }
}
