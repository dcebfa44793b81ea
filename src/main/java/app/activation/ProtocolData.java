/*
 * An immutable value that is built only through parse, which checks the length and splits the
 * bytes into three unsigned parts. The raw array is cloned on the way in and again on every
 * getData call, so no caller can change the stored bytes.
 */
package app.activation;

/**
 * The version that the host gives init as six bytes: major, minor and a four-byte big-endian
 * build number; for example {1, 2, 0, 0, 1, 44} is 1.2.300.
 */
public class ProtocolData {

    private final byte[] data;
    private final int firstPart;
    private final int secondPart;
    private final int thirdPart;

    private ProtocolData(byte[] data, int firstPart, int secondPart, int thirdPart) {
        this.data = data;
        this.firstPart = firstPart;
        this.secondPart = secondPart;
        this.thirdPart = thirdPart;
    }

    /**
     * Returns null for anything but six bytes.
     */
    public static ProtocolData parse(byte[] raw) {
        if (raw == null || raw.length != 6) {
            return null;
        }
        // Each byte is masked to 0..255 before it is shifted. For the last four bytes {0, 0, 1,
        // 44} this is 1 << 8 | 44 = 300. A first build byte of 0x80 or more makes the int
        // negative.
        int build = (raw[2] & 0xff) << 24 | (raw[3] & 0xff) << 16 | (raw[4] & 0xff) << 8 | (raw[5] & 0xff);
        // Major and minor are masked too, so 0xFF reads as 255 and not -1.
        return new ProtocolData(raw.clone(), raw[0] & 0xff, raw[1] & 0xff, build);
    }

    public byte[] getData() {
        return data.clone();
    }

    public int getFirstPart() {
        return firstPart;
    }

    public int getSecondPart() {
        return secondPart;
    }

    public int getThirdPart() {
        return thirdPart;
    }
}
