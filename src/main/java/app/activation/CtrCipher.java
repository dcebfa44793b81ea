/*
 * Encrypts and decrypts byte arrays in AES counter mode with a fixed key and a 16 byte counter
 * given at construction. Both encrypt and decrypt pass the current counter to AesCodec and then
 * advance it by one step per started 16 byte block. The two methods therefore share one running
 * counter and must be called in the same order as on the other end. fetchChallenge stands apart:
 * it only builds the control request that asks the device for a 16 byte challenge.
 */
package app.activation;

import com.selrira.midapp.ast.sdk.sdkapi.SdkStatusException;

import java.util.Arrays;

import static app.activation.ControlRequest.SCSI_VR_REQUEST_IN;
import static app.activation.CryptoErrorCode.ERROR_CRYPTOGUARD_INVALID_IV_LENGTH;
import static app.activation.VendorRequest.VR_GET_CHALLENGE;

/**
 * Usage of the CtrCipher class (decode/encode):
 *      1. Use constructor
 *      2. Use encrypt() on already formatted packages into given byte arrays (header, MAC, body,...)
 */
public class CtrCipher {

    private static final String TAG = "HW/" + AppLog.tagOf(CtrCipher.class);

    // AES key for the counter mode (placeholder value)
    private static final byte[] KEY = new byte[32];

    private byte[] counter;
    private ComponentId model;

    /**
     * Any counter that is not exactly 16 bytes is rejected, with its length logged before the
     * throw. The array is kept by reference, but advancing replaces it with clones, so the
     * caller's array is never written.
     */
    public CtrCipher(ComponentId model, byte[] counter) throws SdkStatusException {
        if (counter.length != 16)
        {
            AppLog.LOG.beginEntry(TAG).appendRaw(ERROR_CRYPTOGUARD_INVALID_IV_LENGTH.name()).appendString(" ").appendInt(counter.length).newline();
            throw new SdkStatusException(model, ERROR_CRYPTOGUARD_INVALID_IV_LENGTH.code);
        }
        this.model = model;
        this.counter = counter;
    }

    /**
     * Builds the vendor control request asking the device for a 16 byte challenge.
     */
    protected static byte[] fetchChallenge() {
        HidTransport hid = new HidTransport(null);
        // With value 16 and index 3, the request gets 16 in bytes 8 and 20, 0x80 in byte 12 and 3
        // in byte 22. The transport has no model, which HidTransport uses only when parsing fails.
        return hid.buildControlRequest(SCSI_VR_REQUEST_IN, VR_GET_CHALLENGE, 16, 3);
    }

    /**
     * Treats the array as one big-endian number and adds one. The rightmost byte that is not 0xff
     * is incremented and every byte after it is zeroed, so {.., 0x01, 0xff} becomes {.., 0x02,
     * 0x00}. The work is done on a clone; an all-0xff or empty array throws
     * IllegalArgumentException.
     */
    static byte[] incrementCounter(byte[] counter) {
        byte[] newCounter = counter.clone();

        for (int i = counter.length - 1; ; --i) {
            if (i < 0) {
                throw new IllegalArgumentException(Arrays.toString(counter));
            }

            if (counter[i] != (byte) 0xff) {
                newCounter[i] = (byte) (counter[i] + 1);
                Arrays.fill(newCounter, i + 1, counter.length, (byte) 0);
                break;
            }
        }

        return newCounter;
    }

    final void advanceCounter(int length) {
        // Counts started blocks, rounding up: length 33 gives 1 + 33/16 = 3 steps, length 32 gives
        // 2 and length 0 gives none.
        int numBlocks = length % 16 == 0 ? 0 : 1;
        numBlocks += length / 16;

        for (int i = 0; i < numBlocks; ++i) {
            counter = incrementCounter(counter);
        }
    }

    protected byte[] encrypt(byte[] plaintext) throws SdkStatusException {
        byte[] ciphertext = AesCodec.encrypt(KEY, counter, plaintext);
        advanceCounter(plaintext.length);

        return ciphertext;
    }

    protected byte[] decrypt(byte[] ciphertext) throws SdkStatusException {
        byte[] plaintext = AesCodec.decrypt(KEY, counter, ciphertext);
        advanceCounter(ciphertext.length);

        return plaintext;
    }
}
