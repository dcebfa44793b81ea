/*
 * Target of BrowserHost's product-specific calls and of many ServerCallbacks events, with codes 0
 * and 1; fromCode returns null for any other code.
 */
package app.bridge.model;

public enum ProductType {
    MIDENTITY(0),
    VIRTUALDEVICE(1);

    int code;

    ProductType(final int code) {
        this.code = code;
    }

    public static ProductType fromCode(final int code) {
        for (final ProductType type : values()) {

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
