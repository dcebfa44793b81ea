/*
 * Downloads a URL through a proxy, following HTTP redirects by hand so that each hop is checked
 * against a regex whitelist, sends the WebView cookies and stores any cookies it receives.
 * download starts the recursive follow and always resets the redirect counter afterwards. Each hop
 * checks the counter and the whitelist, opens the connection, sets up pinned TLS for https and
 * applies cookies. It then either recurses on a 301, 302 or 303 or returns the response stream.
 * Every failure is logged and rethrown as SdkStatusException with a ResultCode.
 */
package app.activation;

import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.selrira.midapp.ast.sdk.sdkapi.ContextHolder;
import com.selrira.midapp.ast.sdk.sdkapi.SdkStatusException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

import static app.activation.ResultCode.DOWNLOADER_GET_INPUT_STREAM_EXCEPTION;
import static app.activation.ResultCode.DOWNLOADER_KEY_MANAGEMENT_EXCEPTION;
import static app.activation.ResultCode.DOWNLOADER_MALFORMED_REDIRECT_URL_EXCEPTION;
import static app.activation.ResultCode.DOWNLOADER_MAX_REDIRECTS_REACHED_EXCEPTION;
import static app.activation.ResultCode.DOWNLOADER_NO_SUCH_ALGORITHM_EXCEPTION;
import static app.activation.ResultCode.DOWNLOADER_OPEN_CONNECTION_EXCEPTION;
import static app.activation.ResultCode.DOWNLOADER_SSL_UNTRUSTED;
import static app.activation.ResultCode.DOWNLOADER_URL_BLOCKED;

public class UrlDownloader {

    private final String logTag = AppLog.simpleNameOf(this);
    private final ComponentId model = ComponentId.WEBVIEW_MODEL;
    /**
     * Counts requests, not redirects: follow passes while the counter is below 50, so the first
     * request plus 49 redirects are allowed and the 51st call throws.
     */
    public static final int MAX_REDIRECTS = 50;

    private Set<String> whitelist; // set of regular expression to match allowed URLs
    /**
     * Incremented once per follow call and reset to 0 by download.
     */
    private int redirectCount = 0;

    /**
     * Duplicate patterns collapse into one entry in the set.
     */
    public UrlDownloader(List<String> urlWhitelist) {
        this.whitelist = new HashSet<>(urlWhitelist);

        this.whitelist.add("data:.*"); // always allow data: URLs
    }

    /**
     * Reads the cookie string stored for this connection's URL and sends it as the Cookie header.
     * It must run before the connection connects, because request properties cannot be set
     * afterwards.
     */
    private void applyCookies(URLConnection connection){

        CookieSyncManager syncManager = CookieSyncManager.createInstance(ContextHolder.INSTANCE.getContext());
        CookieManager cookieManager = CookieManager.getInstance();

        syncManager.sync();
        String cookie = cookieManager.getCookie(connection.getURL().toExternalForm());

        if (cookie != null) {
            connection.setRequestProperty("Cookie", cookie);
        }
    }

    /**
     * Copies each Set-Cookie header value into the cookie manager under this connection's URL,
     * matching the header name case-insensitively. The null key that HttpURLConnection uses for
     * the status line is skipped.
     */
    private void storeCookies(URLConnection connection){

        CookieSyncManager syncManager = CookieSyncManager.createInstance(ContextHolder.INSTANCE.getContext());
        CookieManager cookieManager = CookieManager.getInstance();

        Map<String, List<String>> headers = connection.getHeaderFields();
        if (headers != null) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                if (entry != null && entry.getKey() != null && entry.getKey().equalsIgnoreCase("Set-Cookie")) {
                    for (String cookieString : entry.getValue()) {
                        cookieManager.setCookie(connection.getURL().toExternalForm(), cookieString);
                    }
                    syncManager.sync();
                }
            }
        }
    }

    /**
     * A URL passes when its full external form matches any pattern completely, since
     * String.matches anchors both ends; "data:text/plain,x" passes through "data:.*". Any
     * exception, such as one from an invalid pattern, is logged and counts as blocked.
     */
    private boolean isWhitelisted(URL url) {
        try {
            String urlString = url.toExternalForm();

            AppLog.LOG.beginEntry(logTag).appendString("Whitelist-check ").appendEscaped(urlString).newline();

            for (String it : whitelist) {
                if (urlString.matches(it)) {
                    AppLog.LOG.beginEntry(logTag).appendString("URL OK: ").appendEscaped(urlString).newline();
                    return true;
                }
            }

            AppLog.LOG.beginEntry(logTag).appendString("URL Blocked ").appendEscaped(urlString).newline();
        } catch (Exception e) {
            AppLog.LOG.beginEntry(logTag).appendThrowable(e).newline();
        }
        return false;
    }

    /**
     * Follows redirects from url; the redirect count starts again at 0 after each download, whether
     * it succeeds or fails.
     */
    public InputStream download(URL url) throws SdkStatusException {
        // The finally block also runs when follow throws a runtime exception.
        try {
            return follow(url);
        } finally {
            redirectCount = 0;
        }
    }

    private InputStream follow(URL url) throws SdkStatusException {

        // Post-increment: the check uses the old value, and the counter still grows on the call
        // that fails.
        if (redirectCount++ >= MAX_REDIRECTS) {
            AppLog.LOG.beginEntry(logTag).appendEnum(DOWNLOADER_MAX_REDIRECTS_REACHED_EXCEPTION).newline();
            throw new SdkStatusException(model, DOWNLOADER_MAX_REDIRECTS_REACHED_EXCEPTION.code);
        }

        AppLog.LOG.beginEntry(logTag).appendString("startDownload(").appendEscaped(url.toExternalForm()).appendString(")").newline();

        // Checked on every hop, so a redirect to a URL that matches no pattern is blocked even
        // when the first URL matched.
        if (!isWhitelisted(url)) {
            AppLog.LOG.beginEntry(logTag).appendEnum(DOWNLOADER_URL_BLOCKED).newline();
            throw new SdkStatusException(model, DOWNLOADER_URL_BLOCKED.code);
        }

        URLConnection connection;
        try {
            // The connection goes through whatever proxy ProxyProvider returns.
            connection = url.openConnection(ProxyProvider.getProxy());
        } catch (IOException e) {
            AppLog.LOG.beginEntry(logTag).appendEnum(DOWNLOADER_OPEN_CONNECTION_EXCEPTION).appendString("-").appendThrowable(e).newline();
            throw new SdkStatusException(model, DOWNLOADER_OPEN_CONNECTION_EXCEPTION.code);
        }

        if (connection instanceof HttpURLConnection) {
            ((HttpURLConnection) connection).setInstanceFollowRedirects(false); // redirects are handled manually so cookies are applied on every request
        }

        // Each https hop gets a fresh TLS context from PinningTrustManager.
        if (url.getProtocol().equals("https")) {
            try {
                ((HttpsURLConnection) connection).setSSLSocketFactory(PinningTrustManager.createSocketFactory());
                ((HttpsURLConnection) connection).setHostnameVerifier(PinningTrustManager.createHostnameVerifier());
            } catch (NoSuchAlgorithmException e) {
                AppLog.LOG.beginEntry(logTag).appendEnum(DOWNLOADER_NO_SUCH_ALGORITHM_EXCEPTION).appendString("-").appendThrowable(e).newline();
                throw new SdkStatusException(model, DOWNLOADER_NO_SUCH_ALGORITHM_EXCEPTION.code);
            } catch (KeyManagementException e) {
                AppLog.LOG.beginEntry(logTag).appendEnum(DOWNLOADER_KEY_MANAGEMENT_EXCEPTION).appendString("-").appendThrowable(e).newline();
                throw new SdkStatusException(model, DOWNLOADER_KEY_MANAGEMENT_EXCEPTION.code);
            }
        }

        // Applied before getResponseCode, which is the call that connects.
        applyCookies(connection);

        try {
            // Non-HTTP connections keep 0 here and so never count as redirects.
            int connectionResponseCode = 0;

            if (connection instanceof HttpURLConnection){
                connectionResponseCode = ((HttpURLConnection) connection).getResponseCode();
            }

            // Only 301, 302 and 303 are followed; other codes, including 307 and 308, fall through
            // to reading the body.
            boolean isRedirect = connectionResponseCode != HttpURLConnection.HTTP_OK &&
                        (connectionResponseCode == HttpURLConnection.HTTP_MOVED_TEMP
                                || connectionResponseCode == HttpURLConnection.HTTP_MOVED_PERM
                                || connectionResponseCode == HttpURLConnection.HTTP_SEE_OTHER);

            if (isRedirect) {
                String connectionLocation = connection.getHeaderField("Location");

                AppLog.LOG.beginEntry(logTag).appendRaw("new Location detected").appendEscaped(connectionLocation).newline();

                storeCookies(connection);
                try {
                    // A relative Location is resolved against the current URL, so "/next" keeps
                    // the current scheme and host.
                    URL redirectUrl = new URL(url, connectionLocation);
                    return follow(redirectUrl);
                } catch (MalformedURLException e){
                    // This case throws without logging.
                    throw new SdkStatusException(model, DOWNLOADER_MALFORMED_REDIRECT_URL_EXCEPTION.code);
                }
            }
        } catch (IOException e) {
            // A failure of getResponseCode reuses the open-connection code.
            AppLog.LOG.beginEntry(logTag).appendEnum(DOWNLOADER_OPEN_CONNECTION_EXCEPTION).appendString("-").appendThrowable(e).newline();
            throw new SdkStatusException(model, DOWNLOADER_OPEN_CONNECTION_EXCEPTION.code);
        }

        InputStream stream;
        try {
            stream = connection.getInputStream();
        } catch (SSLHandshakeException e){
            AppLog.LOG.beginEntry(logTag).appendEnum(DOWNLOADER_SSL_UNTRUSTED).appendString("-").appendThrowable(e).newline();
            throw new SdkStatusException(model, DOWNLOADER_SSL_UNTRUSTED.code);
        } catch (IOException e) {
            AppLog.LOG.beginEntry(logTag).appendEnum(DOWNLOADER_GET_INPUT_STREAM_EXCEPTION).appendString("-").appendThrowable(e).newline();
            throw new SdkStatusException(model, DOWNLOADER_GET_INPUT_STREAM_EXCEPTION.code);
        }

        // Cookies from the final response are stored too; the caller owns the returned stream and
        // must close it.
        storeCookies(connection);
        return stream;
    }
}
