/*
 * Source tag passed to onPropertySynchronization: FROM_SDK (0) or FROM_SSMS (1); fromCode returns
 * null for any other code.
 */
package app.bridge.model;

public enum PropertySource {
    FROM_SDK(0),
    FROM_SSMS(1);

    int code;

    PropertySource(final int code) {
        this.code = code;
    }

    public static PropertySource fromCode(final int code) {
        for (final PropertySource type : values()) {

            if (type.code == code) {
                return type;
            }
        }

        return null;
    }
}
