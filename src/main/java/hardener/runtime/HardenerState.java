/*
 * Holds one volatile switch that HardeningManager.start copies into ViewHardener, so a later
 * change takes effect only through another start.
 */
package hardener.runtime;

/**
 * Switches of the UI hardening, set by the app before the hardening starts.
 */
public final class HardenerState {

    public static volatile boolean viewHardenerEnabled;

    private HardenerState() {
    }
}
