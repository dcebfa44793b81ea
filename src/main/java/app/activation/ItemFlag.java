/*
 * Maps item flag names to bit values and looks a flag up by its exact value.
 */
package app.activation;

public enum ItemFlag {
    NONE                        (0x00),
    VALUE_ENCRYPTED             (0x02),
    CONFIDENTIAL                (0x04),
    UNIQUE_TO_USER              (0x08),
    READ_ONLY                   (0x20),
    SDK_CACHE_ONLY              (0x100),
    SYNCHRONIZE_FROM_SDK        (0x200),
    SYNCHRONIZE_FROM_SSMS       (0x300),
    CACHE_POLICY_CACHE          (0x300);

    int value;

    ItemFlag(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * Linear search in declaration order that returns null for unknown values.
     * SYNCHRONIZE_FROM_SSMS and CACHE_POLICY_CACHE share 0x300 (0x100 | 0x200), so 0x300 always
     * yields SYNCHRONIZE_FROM_SSMS, and combined bits such as 0x06 yield null.
     */
    public static ItemFlag fromValue(int value) {
        for (ItemFlag state : ItemFlag.values()) {
            if (state.getValue() == value) {
                return state;
            }
        }
        return null;
    }
}
