/*
 * A single-constant enum serves as the process-wide holder. Its IdentityData is created once and
 * shared by every caller of getSettings, while getNodeProvider builds a new SsmsNodeProvider on
 * each call.
 */
package app.activation;

import app.bridge.info.Screen;
import app.bridge.node.NodeProvider;

/**
 * The SDK's one settings store: init writes the language, version bytes and app name into it,
 * the native events add the certificate, tenant id, device id, SDK version and server busy
 * timeout, and exit resets the latter.
 */
public enum DeviceInformation implements Screen {
    INSTANCE;

    private final IdentityData settings = new IdentityData();

    @Override
    public IdentityData getSettings() {
        return settings;
    }

    @Override
    public NodeProvider getNodeProvider() {
        return new SsmsNodeProvider();
    }
}
