package net.sourceforge.zbar;

/**
 * Stand-in for ZBar's scanner settings (ZBar's native library cannot be loaded here; see
 * ImageScanner): the setting numbers the app passes to ImageScanner.setConfig.
 */
public final class Config {
    /**
     * Only these three of ZBar's settings are defined here.
     */
    public static final int ENABLE = 0;
    public static final int X_DENSITY = 256;
    public static final int Y_DENSITY = 257;

    private Config() {
    }
}
