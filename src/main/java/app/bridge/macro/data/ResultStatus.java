/*
 * Each constant carries a fixed numeric code from 0 to 4 and a text for display. The code comes
 * from the constructor, so reordering the constants does not change it.
 */
package app.bridge.macro.data;

/**
 * Outcome of a macro operation (anonymous activation) as the host sees it.
 */
public enum ResultStatus {
    OK(0, "OK"),
    INTERNAL_ERROR(1, "Internal error"),
    REGISTER_APP(2, "The app must be registered again"),
    UPDATE_NECESSARY(3, "An update is necessary"),
    SSMS_NOT_REACHABLE(4, "The server is not reachable");

    /**
     * The number reported for the outcome, with 0 for success.
     */
    private final int code;
    private final String message;

    ResultStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
