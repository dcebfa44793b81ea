/*
 * The two system properties are read again on every call, so a change to them applies to the next
 * download with nothing cached.
 */
package app.activation;

import java.net.InetSocketAddress;
import java.net.Proxy;

/**
 * The proxy that the SDK's downloads go through: the one set in the system properties
 * https.proxyHost and https.proxyPort, else a direct connection.
 */
public final class ProxyProvider {

    private ProxyProvider() {
    }

    public static Proxy getProxy() {
        String host = System.getProperty("https.proxyHost");
        String port = System.getProperty("https.proxyPort");
        if (host == null || host.isEmpty() || port == null) {
            return Proxy.NO_PROXY;
        }
        try {
            // A non-numeric port raises NumberFormatException and a port outside 0..65535 makes
            // createUnresolved throw. Both are IllegalArgumentException, so both fall back to a
            // direct connection.
            return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(host, Integer.parseInt(port)));
        } catch (IllegalArgumentException e) {
            return Proxy.NO_PROXY;
        }
    }
}
