/*
 * Outcome of a dialog, with codes 0 to 2; there is no lookup from code, only getCode.
 */
package app.bridge.model;

public enum DialogResult {
    OK(0),
    CANCEL(1),
    TIMEOUT(2);

    int code;

    DialogResult(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
