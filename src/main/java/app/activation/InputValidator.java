/*
 * Static guards called before a command goes further; each either returns normally or throws. Most
 * refusals are SdkException with INVALID_PARAMETER and UNKNOWN_PARAMETER_ERROR, and a null product
 * type is INVALID_DEVICE instead. parseProperty alone throws SdkStatusException under component
 * ROUTER. wipe sits beside them to zero secret byte buffers.
 */
package app.activation;

import app.bridge.model.AsnType;
import app.bridge.model.AstStatus;
import app.bridge.model.DialogResult;
import app.bridge.model.OwnerType;
import app.bridge.model.Origin;
import app.bridge.model.ProductType;
import com.selrira.midapp.ast.sdk.sdkapi.SdkErrorCode;
import com.selrira.midapp.ast.sdk.sdkapi.SdkStatusException;

import java.util.Arrays;

/**
 * Checks of the arguments of the SDK's commands, before anything reaches the native core. A
 * refusal throws SdkException with the status and sub-code that the command reports.
 */
public final class InputValidator {

    /**
     * The properties the host reads and writes by name, numbered by their index here.
     */
    private static final String[] PROPERTY_NAMES = {"KS.DeviceName", "KS.qrcodeNonce", "KS.pushNotificationToken"};

    private InputValidator() {
    }

    public static void validate(ProductType productType) throws SdkException {
        if (productType == null) {
            throw new SdkException(AstStatus.INVALID_DEVICE, SdkErrorCode.INVALID_DEVICE_TYPE);
        }
    }

    public static void validate(DialogResult dialogResult) throws SdkException {
        requireNonNull(dialogResult);
    }

    public static void validate(OwnerType ownerType) throws SdkException {
        requireNonNull(ownerType);
    }

    public static void validate(AsnType asnType) throws SdkException {
        requireNonNull(asnType);
    }

    /**
     * A PIN given must hold at least one character; one left out (a SecureString of null, as the
     * transport PIN's first argument when the token needs the new PIN alone) is the command's to judge.
     */
    public static void validate(SecureString secret) throws SdkException {
        // && binds tighter than ||. A null SecureString is refused, a SecureString whose chars are
        // null passes, and one with an empty char array is refused.
        if (secret == null || secret.getChars() != null && secret.getChars().length == 0) {
            throw new SdkException(AstStatus.INVALID_PARAMETER, SdkErrorCode.UNKNOWN_PARAMETER_ERROR);
        }
    }

    public static void validateString(String value) throws SdkException {
        if (value == null || value.isEmpty()) {
            // An empty string is refused like null, but text made only of whitespace passes.
            throw new SdkException(AstStatus.INVALID_PARAMETER, SdkErrorCode.UNKNOWN_PARAMETER_ERROR);
        }
    }

    /**
     * The native core takes a property by number: its index in PROPERTY_NAMES. A name not in the
     * list is an unknown parameter of the router.
     */
    public static int parseProperty(String name) throws SdkStatusException {
        // Matching is exact and case-sensitive. "KS.DeviceName" gives 0 and
        // "KS.pushNotificationToken" gives 2, while "ks.devicename" or null gives -1 and throws.
        int index = Arrays.asList(PROPERTY_NAMES).indexOf(name);
        if (index < 0) {
            throw new SdkStatusException(ComponentId.ROUTER, SdkErrorCode.UNKNOWN_PARAMETER_ERROR.getCode());
        }
        // The number is tied to the array order, so inserting a name shifts every later index.
        return index;
    }

    public static void validateOrigin(Origin origin) throws SdkException {
        requireNonNull(origin);
    }

    public static void validatePassword(char[] password) throws SdkException {
        // Only null and empty are refused; the content itself is not checked.
        if (password == null || password.length == 0) {
            throw new SdkException(AstStatus.INVALID_PARAMETER, SdkErrorCode.UNKNOWN_PARAMETER_ERROR);
        }
    }

    /**
     * Overwrites a secret buffer with zeros; null is left alone.
     */
    public static void wipe(byte[] secret) {
        if (secret != null) {
            Arrays.fill(secret, (byte) 0);
        }
    }

    /**
     * Shared by the enum and Origin checks, which only need the value to be present.
     */
    private static void requireNonNull(Object value) throws SdkException {
        if (value == null) {
            throw new SdkException(AstStatus.INVALID_PARAMETER, SdkErrorCode.UNKNOWN_PARAMETER_ERROR);
        }
    }
}
