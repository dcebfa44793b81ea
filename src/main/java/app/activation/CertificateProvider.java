/*
 * Two static queries tied to the proxy path. One parses the bundled PEM text into an X.509
 * certificate and returns its DER encoding. The other asks ProxyProvider whether a proxy is set
 * for an HTTPS URL. A read failure and a parse failure both end in a log entry and a null result.
 */
package app.activation;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Proxy;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * The certificate of the SDK's pinning proxy, the first one in the config bundle's
 * trusted_certs.pem, and whether a page came through that proxy.
 */
public final class CertificateProvider {

    private static final String TAG = AppLog.tagOf(CertificateProvider.class);

    private CertificateProvider() {
    }

    /**
     * DER bytes of the proxy certificate, or null when the bundle has none.
     */
    public static byte[] getProxyCertificate() {
        try {
            byte[] pem = ConfigStorage.INSTANCE.readTrustedCerts();
            // generateCertificate reads a single certificate from the stream, which is why only
            // the first entry of the PEM file is returned.
            Certificate certificate = CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(pem));
            return certificate.getEncoded();
        } catch (IOException | CertificateException e) {
            AppLog.LOG.beginEntry(TAG).appendString("no proxy certificate: ").appendThrowable(e).newline();
            return null;
        }
    }

    /**
     * HTTPS pages are meant to come through the proxy; a direct connection is not the intended
     * channel.
     */
    public static boolean isIntendedChannel(String url) {
        // Comparing references works because ProxyProvider returns the Proxy.NO_PROXY constant
        // itself whenever no proxy is set. A null URL or a plain http URL gives false.
        return url != null && url.startsWith("https") && ProxyProvider.getProxy() != Proxy.NO_PROXY;
    }
}
