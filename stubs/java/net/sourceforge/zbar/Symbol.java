package net.sourceforge.zbar;

/**
 * Stand-in for a symbol decoded by ZBar (see ImageScanner): its data.
 */
public class Symbol {
    public static final int NONE = 0;
    public static final int QRCODE = 64;

    /**
     * Only the decoded text is kept; ZBar's Symbol also gives its type and location.
     */
    private final String data;

    Symbol(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }
}
