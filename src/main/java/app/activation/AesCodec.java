/*
 * Wraps the JDK's AES/CTR/NoPadding cipher behind two entry points that differ only in the mode
 * they pass to one shared crypt routine. Every checked exception the JCA can raise during lookup,
 * init or doFinal is mapped to its own CryptoErrorCode and rethrown as an SdkStatusException of
 * component HARDWARE_DEVICE.
 */
package app.activation;

import com.selrira.midapp.ast.sdk.sdkapi.SdkStatusException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES in counter mode for CtrCipher: the counter is the initial counter block, and encrypting and
 * decrypting are the same operation. A failure of the cipher becomes its crypto guard code.
 */
public final class AesCodec {

    private AesCodec() {
    }

    public static byte[] encrypt(byte[] key, byte[] counter, byte[] data) throws SdkStatusException {
        return crypt(Cipher.ENCRYPT_MODE, key, counter, data);
    }

    public static byte[] decrypt(byte[] key, byte[] counter, byte[] data) throws SdkStatusException {
        return crypt(Cipher.DECRYPT_MODE, key, counter, data);
    }

    /**
     * A fresh Cipher is created on every call, so calls share no state. The key must be a length
     * AES accepts (16, 24 or 32 bytes) and the counter must be 16 bytes, or init throws.
     */
    private static byte[] crypt(int mode, byte[] key, byte[] counter, byte[] data) throws SdkStatusException {
        // Every catch branch assigns it, so the throw below is reached only through a caught
        // exception and never after a successful doFinal.
        CryptoErrorCode error;
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(counter));
            // With NoPadding in counter mode the output is as long as data: 5 bytes in gives 5
            // bytes out.
            return cipher.doFinal(data);
        } catch (InvalidKeyException e) {
            error = CryptoErrorCode.ERROR_CRYPTOGUARD_FAILED_INVALID_KEY;
        } catch (NoSuchAlgorithmException e) {
            error = CryptoErrorCode.ERROR_CRYPTOGUARD_FAILED_NO_SUCH_ALGORITHM;
        } catch (NoSuchPaddingException e) {
            error = CryptoErrorCode.ERROR_CRYPTOGUARD_FAILED_NO_SUCH_PADDING;
        } catch (InvalidAlgorithmParameterException e) {
            error = CryptoErrorCode.ERROR_CRYPTOGUARD_FAILED_INVALID_ALGORITHM_PARAMETER;
        } catch (IllegalBlockSizeException e) {
            error = CryptoErrorCode.ERROR_CRYPTOGUARD_ILLEGAL_BLOCK_SIZE;
        } catch (BadPaddingException e) {
            error = CryptoErrorCode.ERROR_CRYPTOGUARD_BAD_PADDING;
        }
        throw new SdkStatusException(ComponentId.HARDWARE_DEVICE, error.getCode());
    }
}
