/*
 * Result of update requests, given with onUpdateBegin and onOpenInfoUrlEnd, with codes 0 to 8.
 * fromCode still returns the deprecated codes 4, 5 and 7, and returns null for any other code.
 */
package app.bridge.model;

public enum UpdateStatus {
    OK(0),
    CANCELLED(1),
    INVALID_PARAMETER(2),
    INVALID_STATE(3),
    @Deprecated DOWNLOAD_ERROR(4),
    @Deprecated INTERNAL_ERROR(5),
    INVALID_DEVICE(6),
    @Deprecated UPDATE_PERFORMED(7),
    INVALID_UPDATER(8);

    int code;

    UpdateStatus(final int code) {
        this.code = code;
    }

    public static UpdateStatus fromCode(final int code) {
        for (final UpdateStatus type : values()) {

            if (type.code == code) {
                return type;
            }
        }

        return null;
    }
}
