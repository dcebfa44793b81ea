package app.bridge.model;

import app.activation.ItemFlag;

/**
 * Static state only; uniqueToUserFlag is fixed once, when the class initializes.
 */
public final class AttributeFlags {

    public static final int uniqueToUserFlag;

    // All flag values are read in order; only the unique-to-user flag is kept.
    static {
        ItemFlag.VALUE_ENCRYPTED.getValue();
        ItemFlag.CONFIDENTIAL.getValue();
        uniqueToUserFlag = ItemFlag.UNIQUE_TO_USER.getValue();
        ItemFlag.READ_ONLY.getValue();
        ItemFlag.SDK_CACHE_ONLY.getValue();
        ItemFlag.SYNCHRONIZE_FROM_SDK.getValue();
        ItemFlag.SYNCHRONIZE_FROM_SSMS.getValue();
    }
}
