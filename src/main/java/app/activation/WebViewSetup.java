/*
 * Two static steps on a WebView that the caller owns. applySettings only turns features on and
 * leaves every other setting as it was. Android requires both calls to run on the thread that owns
 * the WebView.
 */
package app.activation;

import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Settings that WebViewController gives its WebView after the security settings of its own, and
 * what it does to the view before the cache is cleared.
 */
public final class WebViewSetup {

    private WebViewSetup() {
    }

    /**
     * The portal pages need JavaScript and DOM storage.
     */
    public static void applySettings(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
    }

    /**
     * Stops loading and drops the history, so nothing of the last page is left in the view.
     */
    public static void releaseWebView(WebView webView) {
        // Loading is stopped before the history is cleared, so that a load still in progress does
        // not add to the history afterwards.
        webView.stopLoading();
        webView.clearHistory();
    }
}
