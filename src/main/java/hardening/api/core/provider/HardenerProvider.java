/*
 * An eagerly created singleton with no state or behaviour of its own. getInstance always returns
 * the same instance, and the private constructor blocks any other.
 */
package hardening.api.core.provider;

/**
 * Entry point a screen takes before it hardens its views.
 */
public final class HardenerProvider {

    private static final HardenerProvider INSTANCE = new HardenerProvider();

    private HardenerProvider() {
    }

    public static HardenerProvider getInstance() {
        return INSTANCE;
    }
}
