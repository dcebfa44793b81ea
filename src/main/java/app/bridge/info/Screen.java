package app.bridge.info;

import app.bridge.data.IdentityInfo;

/**
 * What the SDK keeps about itself for the host to read: the settings given to init (alias: the
 * language, data: the version bytes, name: the app name).
 */
public interface Screen {

    IdentityInfo getSettings();
}
