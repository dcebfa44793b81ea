package net.sourceforge.zbar;

/**
 * Stand-in for ZBar's image (see ImageScanner): a camera frame of the given size and format; only
 * the grey "Y800" format (one luminance byte per pixel, as a preview frame starts) is read.
 */
public class Image {
    final int width;
    final int height;
    final String format;
    byte[] data;

    /**
     * ZBar's Image also has getters and convert, which this stub lacks.
     */
    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
