package com.huawei.hms.api;

import android.content.Context;

/**
 * Stand-in for Huawei Mobile Services' availability check (the HMS SDK is not served here).
 * HMS is not available unless a test's own call says it is.
 */
public class HuaweiApiAvailability {

    /** The result code for available services, as the app compares it. */
    public static final int SUCCESS = 0;
    /** Any other code means the services are missing. */
    public static final int SERVICE_MISSING = 1;

    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();
    private static volatile boolean available;

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    /** For tests only. */
    public static void setAvailable(boolean isAvailable) {
        available = isAvailable;
    }

    public int isHuaweiMobileServicesAvailable(Context context) {
        // Ignores the context and returns setAvailable's flag (missing by default), not the SDK's
        // device check.
        return available ? SUCCESS : SERVICE_MISSING;
    }
}
