/*
 * Type of the listener given to BrowserHost.openWebView, which receives WebView events; most of
 * its methods share their name and arguments with android's WebViewClient callbacks.
 */
package app.bridge;

import android.graphics.Bitmap;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

public interface WebViewListener {

    void onScaleChanged(WebView view, float oldScale, float newScale);

    void onReceivedError(WebView view, int errorCode, String description, String url);

    void onFormResubmission(WebView view, Message message1, Message message2);

    void onUnhandledKeyEvent(WebView view, KeyEvent event);

    void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse);

    void onLoadResource(WebView view, String url);

    void onPageFinished(WebView view, String url);

    void onPageStarted(WebView view, String url, Bitmap favicon);

    /**
     * Unlike the other methods it gets no WebView, only the URL, and it is the only method that
     * returns a value.
     */
    boolean shouldOverrideUrlLoading(String url);

    void onReceivedTitle(WebView view, String url);
}
