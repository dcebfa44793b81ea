/*
 * LOCAL (0) or SERVER (1); the code field is declared below the constructor, which Java permits.
 */
package app.bridge.model;

public enum Origin {

    LOCAL(0),
    SERVER(1);

    Origin(final int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    int code;
}
