/*
 * Calls InputValidator's static checks through the Check lambda, so each call may throw
 * SdkException. For each refusal it asserts both the AstStatus and the SdkErrorCode carried. Valid
 * inputs must pass silently, and wipe must zero a buffer in place.
 */
package app.activation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import app.bridge.model.AstStatus;
import app.bridge.model.ProductType;
import com.selrira.midapp.ast.sdk.sdkapi.SdkErrorCode;

import org.junit.Test;

/** Arguments that the SDK refuses before anything reaches the native core. */
public class InputValidatorTest {

    /**
     * Runnable cannot throw the checked SdkException, so the refusal checks need this interface.
     */
    private interface Check {
        void run() throws SdkException;
    }

    @Test
    public void refusesMissingOrEmptyArguments() throws Exception {
        // A null product type maps to INVALID_DEVICE. An empty password array, an empty
        // SecureString and an empty string all map to INVALID_PARAMETER with
        // UNKNOWN_PARAMETER_ERROR.
        assertRefused(AstStatus.INVALID_DEVICE, SdkErrorCode.INVALID_DEVICE_TYPE, () -> InputValidator.validate((ProductType) null));
        assertRefused(AstStatus.INVALID_PARAMETER, SdkErrorCode.UNKNOWN_PARAMETER_ERROR, () -> InputValidator.validatePassword(new char[0]));
        assertRefused(AstStatus.INVALID_PARAMETER, SdkErrorCode.UNKNOWN_PARAMETER_ERROR, () -> InputValidator.validate(new SecureString(new char[0])));
        assertRefused(AstStatus.INVALID_PARAMETER, SdkErrorCode.UNKNOWN_PARAMETER_ERROR, () -> InputValidator.validateString(""));
        InputValidator.validate(ProductType.VIRTUALDEVICE);
        InputValidator.validate(new SecureString("1234".toCharArray()));

        byte[] pin = {1, 2, 3};
        // wipe zeroes the array in place: {1, 2, 3} becomes {0, 0, 0}, equal to a fresh byte[3].
        InputValidator.wipe(pin);
        assertArrayEquals(new byte[3], pin);
    }

    private static void assertRefused(AstStatus status, SdkErrorCode error, Check check) {
        try {
            check.run();
            fail();
        } catch (SdkException e) {
            assertEquals(status, e.getStatus());
            assertEquals(error, e.getError());
        }
    }
}
