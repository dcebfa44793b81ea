/*
 * A singleton whose start copies the switch from HardenerState into ViewHardener.enabled and logs
 * the resulting value through HardenerLog. It has to run after the app has set the switch, because
 * later changes are not copied.
 */
package sdk.ast.client.hardening;

import hardener.runtime.HardenerState;
import view.guard.HardenerLog;
import view.guard.ViewHardener;

/**
 * Starts the UI hardening with the switches the app set in HardenerState.
 */
public final class HardeningManager {

    private static final HardeningManager INSTANCE = new HardeningManager();

    private HardeningManager() {
    }

    public static HardeningManager getInstance() {
        return INSTANCE;
    }

    public void start() {
        ViewHardener.enabled = HardenerState.viewHardenerEnabled;
        HardenerLog.LOGGER.log("Hardening", "started, view hardener enabled=" + ViewHardener.enabled);
    }
}
