package net.sourceforge.zbar;

/**
 * Stand-in for a symbol decoded by ZBar (see ImageScanner): its type and its data.
 */
public class Symbol {
    public static final int NONE = 0;
    public static final int QRCODE = 64;

    private final int type;
    private final String data;

    Symbol(int type, String data) {
        this.type = type;
        this.data = data;
    }

    public int getType() {
        return type;
    }

    public String getData() {
        return data;
    }
}
