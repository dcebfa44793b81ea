/*
 * Builds a TLS socket factory that trusts a server only if it presents one certificate with a
 * pinned serial number. It also builds a hostname verifier that uses the platform default and logs
 * its verdict. During the handshake, checkServerTrusted logs each certificate, requires a chain of
 * length one and compares that certificate's serial to the pinned value. Client authentication is
 * always refused.
 */
package app.activation;

import java.math.BigInteger;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import static app.activation.AppLog.LOG;

public class PinningTrustManager implements X509TrustManager {
    private static final String TAG = AppLog.tagOf(PinningTrustManager.class);

    /**
     * Serial compared against the single server certificate; each trust manager instance holds its
     * own copy.
     */
    final BigInteger PINNED_SERIAL = new BigInteger("11337252888665319974");

    public static HostnameVerifier createHostnameVerifier() {
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession ssl) {
                // Hostname matching is decided entirely by the default verifier; this wrapper only
                // adds a log entry.
                boolean accepted = HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, ssl);
                LOG.beginEntry(TAG).appendString(accepted ? "PinningHostnameVerifier() accept: " : "PinningHostnameVerifier() refuse: ").appendEscaped(hostname).newline();
                return accepted;
            }
        };
    }

    public static SSLSocketFactory createSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
        final SSLContext context = SSLContext.getInstance("TLS");
        // Null key managers and null random source leave those to the context's defaults, so this
        // pinning instance is the only trust decision.
        context.init(null, new TrustManager[] {new PinningTrustManager()}, null);
        return context.getSocketFactory();
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        LOG.beginEntry(TAG).appendString("checkClientTrusted: ").appendRaw(authType).appendString(" not supported.").newline();
        // Always throws, so any peer asking for client certificates fails the handshake.
        throw new CertificateException("CLIENT_AUTH_NOT_SUPPORTED");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Logging runs before the length check, so a rejected chain of three still yields three
        // entries.
        for (X509Certificate item : chain) {
            LOG.beginEntry(TAG).appendString("checkServerTrusted for ").appendRaw(item.toString()).newline();
        }

        // A server sending leaf plus intermediate (length 2) is refused even if its leaf would
        // match.
        if (chain.length != 1) {
            LOG.beginEntry(TAG).appendString("checkServerTrusted for PinningProxy has not exactly one certificate in chain: ").appendInt(chain.length).newline();
            throw new CertificateException("invalid chain length");
        }

        // The serial number is the only certificate field this method compares.
        boolean serialMatches = chain[0].getSerialNumber().compareTo(PINNED_SERIAL) == 0;

        if (! serialMatches) {
            LOG.beginEntry(TAG).appendString("checkServerTrusted for PinningProxy failed for ").appendRaw(chain[0].toString()).newline();
            throw new CertificateException("invalid certificate");
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        LOG.beginEntry(TAG).appendString("getAcceptedIssuers").newline();
        return null;
    }
}
