/*
 * Updater kind reported in onUpdateInformationAvailable, CLIENT 0 or FIRMWARE 1; fromCode returns
 * null for any other code.
 */
package app.bridge.model;

public enum UpdaterType {
    CLIENT(0),
    FIRMWARE(1);

    int code;

    UpdaterType(final int code) {
        this.code = code;
    }

    public static UpdaterType fromCode(final int code) {
        for (final UpdaterType type : values()) {

            if (type.code == code) {
                return type;
            }
        }

        return null;
    }
}
