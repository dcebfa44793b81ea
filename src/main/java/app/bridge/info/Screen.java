/*
 * Read-only access to the SDK's own settings and to the source of its server node.
 */
package app.bridge.info;

import app.bridge.data.IdentityInfo;
import app.bridge.node.NodeProvider;

/**
 * What the SDK keeps about itself for the host to read: the settings given to init (alias: the
 * language, data: the version bytes, name: the app name), and where the server node comes from.
 */
public interface Screen {

    IdentityInfo getSettings();

    NodeProvider getNodeProvider();
}
