package app.activation;

import static app.activation.AppLog.LOG;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.bridge.ServerCallbacks;
import app.bridge.WebViewListener;
import app.bridge.model.SecurityError;

import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.Set;

/**
 * this class implements the whole WebView workload
 */
public class WebViewController {

    final private String tag = AppLog.simpleNameOf(this);
    WhitelistWebViewClient client;
    private final static int okCode = 0;
    WebView webView;

    private ServerCallbacks listener;

    /**
     * Clears up data
     */
    public void clearCache() {
        // A missing web view makes this a no-op; the view is released through WebViewSetup before
        // its cache, including disk files, is cleared.
        if (webView != null) {
            WebViewSetup.releaseWebView(webView);
            webView.clearCache(true);
        }
    }

    /**
     * Initialization of WebView, performed in constructor
     * all callbacks are set accordingly
     * @param pListener to respond with reply functions
     */
    public WebViewController(final Activity pActivity,
                             Set<String> pDenyRegex,
                             ServerCallbacks pListener,
                             WebViewListener pWebViewListener) throws UnrecoverableKeyException, KeyManagementException,
            KeyStoreException, NoSuchAlgorithmException, ClassNotFoundException, IllegalAccessException {
        // The caller's set is modified in place with three extra entries below, so it must be
        // mutable; an unmodifiable set throws UnsupportedOperationException.
        listener = pListener;

        // inject some default "allowed" possibilities for regexes for urls
        pDenyRegex.add("data:.*");
        pDenyRegex.add("file:///android_asset/webkit/android-weberror.png");
        pDenyRegex.add("about:blank");

        // create web view
        webView=new WebView(pActivity);

        // The client receives the same set, including the added entries.
        client = new WhitelistWebViewClient(this,pDenyRegex);
        client.setListener(pWebViewListener);
        WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(false);
        settings.setSavePassword(false);

        final String agentSuffix = " ExampleAgent/2";
        // The suffix is appended to the platform default user agent rather than replacing it.
        settings.setUserAgentString(settings.getUserAgentString()+agentSuffix);

        webView.setWebViewClient(client);

        WebViewSetup.applySettings(webView);
    }

    public int loadUrl(String pUrl) {
        return loadUrlWithLocale(pUrl, null);
    }

    /**
     *
     * Loads from the given url ... maybe with a given locale
     *
     * @param pUrl The url which will be opened, or null to reload
     * @param pLocale The locale for messages
     */
    public int loadUrlWithLocale(final String pUrl, final String pLocale) {
        // Returns okCode (0) or LOAD_URL_EXCEPTION; no exception escapes. Loading itself is
        // asynchronous, so later page errors are not reflected here.
        int result = okCode;
        try {
            LOG.beginEntry(tag).appendString("loadUrl ").appendEscaped(pUrl).appendString(" locale ")
                    .appendRaw(pLocale).newline();
            if (pUrl != null) {
                if (pLocale != null) {
                    HashMap<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("Accept-Language", pLocale);
                    webView.loadUrl(pUrl, extraHeaders);
                } else {
                    webView.loadUrl(pUrl);
                }
            } else {
                // A null URL reloads the current page; the locale is then not sent, since the
                // Accept-Language header is only added on a fresh load.
                webView.reload();
            }

            boolean gotFocus;
            // The focus result is only logged and does not affect the return value.
            if (webView.isFocusableInTouchMode()) {
                gotFocus = webView.requestFocus();
            } else {
                gotFocus = webView.requestFocusFromTouch();
            }

            LOG.beginEntry(tag).appendString("gotFocus: ").appendBoolean(gotFocus).newline();

        } catch (Exception e) {
            LOG.beginEntry(tag).appendRaw("LOAD_URL_EXCEPTION").appendThrowable(e).newline();
            result = ResultCode.LOAD_URL_EXCEPTION.code;
        }
        return result;
    }

    /**
     * Passes the context of the activity which owns the webview to the client
     */
    public void setContext(final Context pContext) {
        client.reconnect(pContext);
    }

    public void dispatch(String pUrl,
                         SecurityError error) {
        listener.onUrlBlocked(pUrl, error);
    }

    /**
     *
     * @return webview widget
     */
    public WebView getWebView() {
        return webView;
    }

    /**
     * Passes the given URL to the client as error page
     * @param pUrl the URL
     */
    public void notifyUrl(String pUrl) {
        this.client.setErrorPage(pUrl);
    }
}
