package app.activation;

import com.selrira.midapp.ast.sdk.sdkapi.SdkErrorCode;
import com.selrira.midapp.ast.sdk.sdkapi.SdkStatusException;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;

/**
 * Simple String replacement class for better secret storage (in memory) capabilities.
 * 
 */
public class SecureString {

	/**
	 * Simple String replacement that keeps its characters in a char array. clear() zeroes the
	 * array and marks the instance invalid, after which each accessor logs and calls
	 * ByteUtils.reportMisuse().
	 */
	static final String ISO_8859_1 = "ISO-8859-1";
	static final String UTF_8 = "UTF-8";

	private static final String tag = AppLog.tagOf(SecureString.class);

	/**
	 * Set to false once by clear() and never set back. Checked by every accessor.
	 */
	private boolean valid = true;

    private char[] chars;

	/**
	 * Wipes the content of the given {@link SecureString}.<br>
	 * NOTE: The given {@link SecureString} is not usable after calling this method anymore.
	 * 
	 * @param secureString
	 *            {@link SecureString} to wipe
	 */
	public static void wipe(SecureString secureString) {
		if (secureString != null) {
			secureString.clear();
		}
	}

	/**
	 * Constructor with given char array.<br>
	 * The given char array will be copied and then wiped out.
	 * 
	 * @param c
	 *            char array to copy into the internal storage
	 */
	public SecureString(char[] c) {
		// A null input gives an instance that holds null; getChars() then returns null and the
		// encode methods return null.
		if (c == null) {
			chars = null;
		} else {
			// Copy first, then zero the caller's array, so the caller is left holding only zeros
			// and must not reuse c.
			this.chars = Arrays.copyOf(c, c.length);
			Arrays.fill(c, (char) 0x00);
		}
	}

	/**
	 * Encodes this {@link SecureString} to its byte values
	 * using the specified character encoding.
	 *
	 * @param encodingName the name of a supported
	 *          {@linkplain java.nio.charset.Charset charset}
	 * @return The encoded sequence of bytes or Null if this
     * {@link SecureString} is null
	 *
	 * @throws java.nio.charset.UnsupportedCharsetException
	 *         If no support for the named charset is available
	 *         in this instance of the Java virtual machine
	 */
	public synchronized byte[] encodeToBytes(String encodingName) throws CharacterCodingException {
        // If reportMisuse() returns, execution goes on; chars is null after clear(), so null is
        // returned.
        if (!valid) {
            AppLog.LOG.beginEntry(tag).appendString("Try to access SecureString after clearing up").newline();
            ByteUtils.reportMisuse();
        }

        if (chars == null) {
			return null;
		}
		CharsetEncoder encoder = Charset.forName(encodingName).newEncoder();
		// REPORT makes characters the charset cannot hold throw CharacterCodingException instead
		// of being replaced, e.g. the euro sign under ISO-8859-1.
		encoder.onMalformedInput(CodingErrorAction.REPORT);
		encoder.onUnmappableCharacter(CodingErrorAction.REPORT);

		ByteBuffer encoded = encoder.encode(CharBuffer.wrap(chars));
		// limit() is the number of encoded bytes, which can differ from chars.length. For example,
		// "é" gives 2 bytes in UTF-8 and 1 in ISO-8859-1.
		byte[] retBytes = new byte[encoded.limit()];
		encoded.get(retBytes);
		return retBytes;
	}

    /**
     * Encodes this {@link SecureString} to its byte values
     * using the specified character encoding.<br>
     * Just delegates to a more general method.
     *
     * @param encodingName the name of a supported
     *        {@linkplain java.nio.charset.Charset charset}
     * @return The encoded sequence of bytes or <code>null</code>, if this
     * SecureString is null
     *
     * @throws CharacterCodingException If this {@link SecureString}
     * cannot be encoded with the given charset
     */
    private synchronized byte[] encodeChecked(String encodingName)
            throws CharacterCodingException {
        if (!valid) {
            AppLog.LOG.beginEntry(tag).appendString("Try to access SecureString after clearing up").newline();
            ByteUtils.reportMisuse();
        }

        byte[] encodedString = null;
        if (chars != null) {
            // encodeToBytes repeats the validity check. Its result is passed through
            // ByteUtils.copy before being returned.
            byte[] ret = encodeToBytes(encodingName);
            encodedString = ByteUtils.copy(ret);
        }
        return encodedString;
    }


	/**
	 * Creates a new {@code char[]} from the given {@link String} or Null
	 * if the given String is null.
	 * 
	 * @param string
	 *            string to convert to a character array
	 * @return {@code char[]} containing the characters of the given {@link String}
	 */
	public static char[] toCharArray(String string) {
		if (string == null) {
			return null;
		} else {
			return string.toCharArray();
		}
	}

	/**
	 * Reached only through wipe() here. It is idempotent: a second call finds chars already null.
	 */
	private synchronized void clear() {
		valid = false;

		if (this.chars != null ) {
			Arrays.fill(this.chars, '\0');
			this.chars = null;
		}
	}


	/**
	 * Runs only if and when the garbage collector finalizes the object, so wipe() is the way to
	 * erase at a known point.
	 */
	@Override
	protected void finalize() throws Throwable {
		// be sure to erase cleartext from memory
		if (this.chars != null) {
			Arrays.fill(this.chars, '\0');
		}
		super.finalize( );
	}

	@Override
	public int hashCode() {
		// hashCode and equals use only the contents, so two cleared instances, both holding null,
		// are equal.
		return Arrays.hashCode(chars);
	}

	@Override
	public boolean equals(Object object) {
		if (!(object instanceof SecureString)) {
			return false;
		}
		SecureString other = (SecureString) object;
		return Arrays.equals(chars, other.chars);
	}

    /**
     * Returns the internally stored character array.
     *
     * @return internal character array.
     */
	public synchronized char[] getChars() {
        if (!valid) {
            AppLog.LOG.beginEntry(tag).appendString("Try to access SecureString after clearing up").newline();
            ByteUtils.reportMisuse();
        }

        // Returns the internal array, not a copy. Writes through it change this instance, and
        // clear() zeroes what the caller holds.
        return chars;
	}

    /**
     * Encodes this {@link SecureString} into an array of bytes using the {@code UTF-8} character encoding.
     *
     * @return The converted byte array or Null if this SecureString is null
     */
	public synchronized byte[] encodeUtf8() throws CharacterCodingException {
        return encodeToBytes(UTF_8);
	}

    /**
     * Encodes this {@link SecureString} into an array of bytes using the {@code UTF-8} character encoding.
     *
     * @return The converted byte array or {@code null} if this SecureString is null
     */
	public synchronized byte[] toUtf8Bytes() throws SdkStatusException {
        byte[] encodedString = null;
        try {
            encodedString = encodeChecked(UTF_8);
        } catch (CharacterCodingException e) {
            // Any encoding failure maps to UNSUPPORTED_SECURE_STRING_ENCODING, and the original
            // exception is not attached.
            throw new SdkStatusException(ComponentId.ROUTER, SdkErrorCode.UNSUPPORTED_SECURE_STRING_ENCODING.getCode());
        }

        return encodedString;
	}

    /**
     * Encodes this {@link SecureString} into an array of bytes using the {@code ISO-8859-1} character encoding.
     *
     * @return The converted byte array or {@code null} if this SecureString is null
     */
	public synchronized byte[] toLatin1Bytes() throws SdkStatusException {
        byte[] encodedString = null;
        try {
            encodedString = encodeChecked(ISO_8859_1);
        } catch (CharacterCodingException e) {
            throw new SdkStatusException(ComponentId.ROUTER, SdkErrorCode.UNSUPPORTED_SECURE_STRING_ENCODING.getCode());
        }
        return encodedString;
	}
}
