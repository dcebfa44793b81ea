/*
 * Reads the SDK configuration, app configuration and trusted certificate assets of the app,
 * optionally from a bundle subdirectory chosen with setBundlePath.
 */
package app.activation;

import com.selrira.midapp.ast.sdk.sdkapi.ContextHolder;

import java.io.IOException;
import java.io.InputStream;

public enum ConfigStorage {
    INSTANCE;
    
    private static final String TAG = "ConfigStorage";
    
    private static final String SDK_CONFIG_FILE = "sdk_config.xml";
    private static final String APP_CONFIG_FILE = "app_config.xml";
    private static final String TRUSTED_CERTS_FILE = "trusted_certs.pem";
    /**
     * Empty selects the asset root; otherwise it holds the path plus a trailing slash, so
     * setBundlePath("eu") makes readAppConfig open "eu/app_config.xml".
     */
    private String bundlePath = "";
    
    public ConfigStorage getInstance() {
        return INSTANCE;
    }
    
    private byte[] readAsset(String fileName) throws IOException {
        InputStream stream = ContextHolder.INSTANCE.getContext().getResources().getAssets().open(fileName);
        byte[] data;
        // The array is sized from available() and filled with one read; if fewer bytes arrive,
        // this is logged and the full-length array is still returned.
        int len = stream.available();
        data = new byte[len];
        int read = stream.read(data);
        if (read != len)
            AppLog.LOG.beginEntry(TAG).appendString("could not read file: ").appendInt(read).newline();
        stream.close();
        return data;
    }
    
    public void setBundlePath(String path) {
        if (path == null || path.length() == 0)
            this.bundlePath = "";
        else
            this.bundlePath = path + "/";
        // The log shows the path as passed, not the stored form with the slash.
        AppLog.LOG.beginEntry(TAG).appendString("use config bundle at <").appendRaw(path).appendString(">").newline();
    }
    
    public byte[] readAppConfig() throws IOException {
        return readAsset(new StringBuilder().append(bundlePath).append(APP_CONFIG_FILE).toString());
    }
    
    public byte[] readSdkConfig() throws IOException {
        return readAsset(new StringBuilder().append(bundlePath).append(SDK_CONFIG_FILE).toString());
    }
    
    public byte[] readTrustedCerts() throws IOException {
        return readAsset(new StringBuilder().append(bundlePath).append(TRUSTED_CERTS_FILE).toString());
    }

}
