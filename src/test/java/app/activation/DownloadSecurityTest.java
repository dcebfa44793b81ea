/*
 * Exercises the download path's security checks under Robolectric. PinningTrustManager is fed
 * chains built from the two embedded certificates, and UrlDownloader is pointed at local servers
 * listening on ports the system picks. Each downloader takes a list of regular expressions as its
 * whitelist, and a refusal surfaces as SdkStatusException, whose statusCode and subCode are
 * compared with ComponentId and ResultCode codes. Each test starts its own servers and stops them
 * in a finally block, so the stop runs even when an assertion fails.
 */
package app.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.selrira.midapp.ast.sdk.sdkapi.ContextHolder;
import com.selrira.midapp.ast.sdk.sdkapi.SdkStatusException;
import com.selrira.midapp.backend.BackendServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.List;

/** The hardened download: its URL whitelist, its pinned proxy certificate and the name that certificate gives. */
@RunWith(RobolectricTestRunner.class)
public class DownloadSecurityTest {

    // self-signed test certificates, serials 11337252888665319974 (the pinned one) and 4242
    private static final String PINNED = "MIIBajCCARCgAwIBAgIJAJ1WA29VquomMAoGCCqGSM49BAMCMBAxDjAMBgNVBAMMBXByb3h5MB4XDTI2MTIxNTExMTEzNloXDTM2MTIxMjExMTEzNlowEDEOMAwGA1UEAwwFcHJveHkwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAASZ6+Ba79BwL5i/Q1E0Q4h8ysAsGsK5zuGvoV1+zdEUs0ohSCyHxpDAPbxPY7OznlrXNJN17fHyNcWmyzmAMa1Ho1MwUTAdBgNVHQ4EFgQUmLy0Y5QsLmU0SWrlQPMPw8X9s70wHwYDVR0jBBgwFoAUmLy0Y5QsLmU0SWrlQPMPw8X9s70wDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNIADBFAiATYvvCU/y59G2QIjZOVNlJ3pm29o6JUc/HyX7gHXOUcQIhAIVt0s9qIOuvC4WbAsaexJ72TpkcFvdQPcCqD0cqLYsN";
    private static final String OTHER = "MIIBYzCCAQmgAwIBAgICEJIwCgYIKoZIzj0EAwIwEDEOMAwGA1UEAwwFcHJveHkwHhcNMjYxMjE1MTExMTM2WhcNMzYxMjEyMTExMTM2WjAQMQ4wDAYDVQQDDAVwcm94eTBZMBMGByqGSM49AgEGCCqGSM49AwEHA0IABE2w96Kt2OC8u02+QbYX90t+4eLr6TVXu1eXp26VQ+eLbAtDieBRwtnHLcrukObMq/jmvRM7iR0eppaZyTBxYjijUzBRMB0GA1UdDgQWBBTMthoeqP79REFs6EhANg2E59VLpDAfBgNVHSMEGDAWgBTMthoeqP79REFs6EhANg2E59VLpDAPBgNVHRMBAf8EBTADAQH/MAoGCCqGSM49BAMCA0gAMEUCIGpyYPaX9a9LfNPKSu3bExwpLoayzDBfo3vXerEnf0fKAiEAk4e2BBOuaUM5XY95BwDq/8xgvE4eIFbFz6vl7xstPSs=";

    @Test
    public void trustsOnlyTheSinglePinnedCertificate() throws Exception {
        PinningTrustManager manager = new PinningTrustManager();
        X509Certificate pinned = certificate(PINNED);
        // A chain of only the pinned certificate must pass: acceptance returns normally, and any
        // CertificateException here fails the test.
        manager.checkServerTrusted(new X509Certificate[] {pinned}, "ECDHE_ECDSA");
        assertRefused(manager, new X509Certificate[] {certificate(OTHER)});
        // The pinned certificate heading a longer chain is still refused, so holding it is not
        // enough by itself.
        assertRefused(manager, new X509Certificate[] {pinned, certificate(OTHER)});
    }

    @Test
    public void pinnedServerIsReachedOnlyUnderTheNameItsCertificateGives() throws Exception {
        ContextHolder.INSTANCE.setContext(RuntimeEnvironment.getApplication());
        BackendServer.start(0);
        try {
            int port = BackendServer.startHttps(0);
            UrlDownloader downloader = new UrlDownloader(List.of("https://(127\\.0\\.0\\.1|localhost):[0-9]+/.*"));
            // trim drops surrounding whitespace such as a trailing line break, so only the status
            // text is compared.
            assertEquals("status=OK", new String(downloader.download(new URL("https://127.0.0.1:" + port + "/ping")).readAllBytes()).trim());
            try {
                downloader.download(new URL("https://localhost:" + port + "/ping"));
                fail();
            } catch (SdkStatusException refused) {
                assertEquals(ComponentId.WEBVIEW_MODEL.getCode(), refused.statusCode);
            }
        } finally {
            BackendServer.stop();
        }
    }

    @Test
    public void downloadsOnlyWhitelistedUrls() throws Exception {
        ContextHolder.INSTANCE.setContext(RuntimeEnvironment.getApplication());
        // Port 0 asks for a free port, which getAddress later reads back; a backlog of 0 takes the
        // system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The root context answers every path that no longer context claims, so /portal/file.pdf
        // gets the five bytes of hello, matching the length 5 sent in the headers.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 5);
            exchange.getResponseBody().write("hello".getBytes());
            exchange.close();
        });
        // a login that sets the session cookie and redirects to a relative path that needs it
        server.createContext("/portal/login", exchange -> {
            exchange.getResponseHeaders().add("Set-Cookie", "session=42");
            exchange.getResponseHeaders().add("Location", "statement.pdf");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
        });
        server.createContext("/portal/statement.pdf", exchange -> {
            // String.valueOf turns a missing Cookie header into the text null, so a request
            // without the cookie gets 403 instead of throwing.
            boolean session = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie")).contains("session=42");
            // Length -1 sends the 403 with no body, so the empty write after it adds nothing.
            exchange.sendResponseHeaders(session ? 200 : 403, session ? 5 : -1);
            exchange.getResponseBody().write(session ? "hello".getBytes() : new byte[0]);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            UrlDownloader downloader = new UrlDownloader(List.of("http://localhost:[0-9]+/portal/.*"));
            assertEquals("hello", new String(downloader.download(new URL(base + "/portal/file.pdf")).readAllBytes()));
            // Passes only if the downloader follows the 302, resolves statement.pdf against
            // /portal/login to /portal/statement.pdf and sends the login's session cookie with
            // that second request.
            assertEquals("hello", new String(downloader.download(new URL(base + "/portal/login")).readAllBytes()));
            try {
                // Host and port match, but the path lies outside /portal/, so the whitelist
                // refuses it with DOWNLOADER_URL_BLOCKED.
                downloader.download(new URL(base + "/other/file.pdf"));
                fail();
            } catch (SdkStatusException e) {
                assertEquals(ComponentId.WEBVIEW_MODEL.getCode(), e.statusCode);
                assertEquals(ResultCode.DOWNLOADER_URL_BLOCKED.getCode(), e.subCode);
            }
        } finally {
            server.stop(0);
        }
    }

    private static X509Certificate certificate(String base64) throws CertificateException {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
    }

    /**
     * Any CertificateException counts as a refusal; other exceptions escape and fail the test, as
     * does acceptance through fail().
     */
    private static void assertRefused(PinningTrustManager manager, X509Certificate[] chain) {
        try {
            manager.checkServerTrusted(chain, "ECDHE_ECDSA");
            fail();
        } catch (CertificateException expected) {
            // refused
        }
    }
}
