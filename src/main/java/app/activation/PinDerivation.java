/*
 * Derives a 32-character uppercase hex string from text by hashing it with SHA-256 and keeping the
 * first 16 bytes. An instance stores a source string and a char array; derivePinFromSource runs
 * derivePin on the stored source, while pinChars is only stored and returned.
 */
package app.activation;

import static app.activation.AppLog.LOG;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/**
 * helper class to derive a hex pin from a source string via truncated SHA-256
 */
class PinDerivation {

    private final String tag = AppLog.tagOf(PinDerivation.class);
    final private char[] pinChars;
    private final String source;

    PinDerivation(char[] pinChars, String source) {
        this.pinChars = pinChars;
        this.source = source;
    }

    public char[] getPinChars() {
        return pinChars;
    }

    char[] derivePin(String pEntry) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // getBytes() uses the platform default charset, so the same text can hash differently
            // where that default differs; the 16 kept bytes become 32 hex chars.
            final byte[] derivation = Arrays.copyOf(digest.digest(pEntry.getBytes()), 16);
            return toHex(derivation);
        } catch (NoSuchAlgorithmException e) {
            LOG.beginEntry(tag).appendString("mPin derivation failed").appendThrowable(e).newline();
            // fixed fallback value shaped like a derived pin
            return new char[]{'0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0',
                    '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0', '0'};
        }
    }

    private static final String hexDigits = "0123456789ABCDEF";

    /**
     * Example: byte 0xA7 is -89; b >> 4 gives -6, masked with 0xf to 10, so 'A', and b & 0xf gives
     * 7, so the pair is A7; the mask drops the sign bits the shift carries in.
     */
    char[] toHex(byte[] bytes) {
        char[] result = new char[bytes.length * 2];
        int pos = 0;
        for (byte b : bytes) {
            result[pos++] = hexDigits.charAt((b >> 4) & 0xf);
            result[pos++] = hexDigits.charAt(b & 0xf);
        }
        return result;
    }

    public char[] derivePinFromSource() {
        return derivePin(this.source);
    }

    public String getSource() {
        return this.source;
    }
}
