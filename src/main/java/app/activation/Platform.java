/*
 * Numbers the supported platforms; fromCode maps a number back to its constant by linear search
 * and returns null for anything outside 0 to 7.
 */
package app.activation;

public enum Platform {
    ANDROID_ARM         (0),
    IOS_ARMV7           (1),
    WINDOWS             (2),
    MAC_OS              (3),
    LINUX               (4),
    ANDROID_X86         (5),
    IOS_ARMV7S          (6),
    IOS_ARM64           (7);

    int code;

    Platform(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static Platform fromCode(int code) {
        for (Platform it : Platform.values()) {
            if (it.getCode() == code) {
                return it;
            }
        }
        return null;
    }
}
