/*
 * Static helpers whose only shared state is the hex digit table and the log tag. The hex routines
 * write two uppercase digits per byte and give "null" for a null array. toPropertyValue cuts a
 * token value at its terminator, copy hands over secret bytes while zeroing the source, and the
 * two log helpers write through AppLog.LOG.
 */
package app.activation;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Byte-array helpers of the SDK layer: hex text for the log, text conversions, copies.
 */
public final class ByteUtils {

    private static final String TAG = AppLog.tagOf(ByteUtils.class);
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private ByteUtils() {
    }

    public static String toHex(byte[] data) {
        return data == null ? "null" : toHexString(data, data.length);
    }

    public static String toHexString(byte[] data) {
        return toHex(data);
    }

    /**
     * Hex of the first length bytes (all of them if there are fewer).
     */
    public static String toHexString(byte[] data, int length) {
        if (data == null) {
            return "null";
        }
        // Clamped to the array so that a length larger than data cannot index past its end: length
        // 10 on 4 bytes yields 8 hex digits.
        int n = Math.min(length, data.length);
        StringBuilder sb = new StringBuilder(2 * n);
        for (int i = 0; i < n; i++) {
            // The high nibble comes first. The mask after the shift drops the sign bits, so the
            // byte 0xA5 (-91) gives "A5" and not a negative index.
            sb.append(HEX[(data[i] >> 4) & 0xf]).append(HEX[data[i] & 0xf]);
        }
        return sb.toString();
    }

    public static byte[] toBytes(String text) {
        return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
    }

    public static String toDisplayString(byte[] data) {
        return data == null ? "null" : new String(data, StandardCharsets.UTF_8);
    }

    /**
     * A value read from the token ends at its first zero byte (the rest of the block is padding).
     */
    public static byte[] toPropertyValue(byte[] data) {
        if (data == null) {
            return null;
        }
        int end = 0;
        // If there is no zero byte, end reaches data.length and the whole array is copied. A zero
        // at index 0 yields an empty array.
        while (end < data.length && data[end] != 0) {
            end++;
        }
        return Arrays.copyOf(data, end);
    }

    /**
     * Logs length bytes of data from offset as hex under the given label.
     */
    public static void logHex(String label, byte[] data, int offset, int length) {
        // The slice is copied before it is formatted. offset must not exceed data.length, and a
        // range running past the end is zero-padded by copyOfRange.
        AppLog.LOG.beginEntry(TAG).appendString(label).appendString(": ")
                .appendRaw(data == null ? "null" : toHexString(Arrays.copyOfRange(data, offset, offset + length), length))
                .newline();
    }

    /**
     * Returns a copy and wipes the source, so an intermediate buffer of secret bytes does not
     * stay behind.
     */
    public static byte[] copy(byte[] source) {
        if (source == null) {
            return null;
        }
        byte[] copy = Arrays.copyOf(source, source.length);
        // The source is zeroed only after the copy is taken, so the returned array keeps the bytes
        // and the caller's buffer no longer holds them.
        Arrays.fill(source, (byte) 0);
        return copy;
    }

    /**
     * Logs where a SecureString was used after it had been wiped.
     */
    public static void reportMisuse() {
        // A fresh exception is appended so that the entry carries the stack trace of the call that
        // reached here.
        AppLog.LOG.beginEntry(TAG).appendString("SecureString used after wipe: ")
                .appendThrowable(new IllegalStateException("misuse")).newline();
    }
}
