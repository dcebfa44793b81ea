/*
 * Displays the web page whose address arrives in the WEB_URL extra of the starting intent.
 * onCreate only stores the URL and registers the activity. onStart builds the web view the first
 * time and appends the tenant id, then attaches the view to the layout once, guarded by
 * webViewAttached, so later starts reuse the same view and its history. The back key with no
 * history and the close menu item both close the web view through the flow controller, turn
 * logging off and finish. Under the both certificate policy, resumes flag an update as required
 * and starts show or hide the saved-state notification.
 */
package com.selrira.midapp.astdemo.gui;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.bridge.WebViewListener;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.DownloadFileTask;
import com.selrira.midapp.astdemo.util.Logger;

/**
 * Class MidAppWebView is used to display web view with URL provided via Intent.<br>
 */
public class MidAppWebView extends Activity {

    /**
     * Taken from the intent; unless it begins with "http", onStart shows a bad-URL alert instead
     * of loading it.
     */
    private String url;
    private WebView webView;
    private AppState appState = AppState.INSTANCE;
    private AppFlowController sessionManager = AppFlowController.INSTANCE;
    /**
     * Flag to indicate that WebView is added to layout.
     */
    private boolean webViewAttached = false;
    /**
     * @see android.content.DialogInterface.OnClickListener
     */
    private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            // Confirming the bad-URL alert restarts the app through the flow controller.
            sessionManager.restartApp();
        }
    };

    /**
     * @see Activity
     */
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A configuration change delivered here only re-runs onResume, and the web view and its
        // page are kept.
        onResume();
    }

    /**
     * @see Activity
     */
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logWithException(2, "onCreate Mid App Web View", null);

        Intent intent = getIntent();
        // The starting intent is expected to carry the WEB_URL extra; it is stored here and first
        // used in onStart.
        String temp = intent.getExtras().getString("WEB_URL");
        url = temp;

        appState.activityStack.add(this);

        if (getResources().getString(R.string.device_type).equals("SMARTPHONE")) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    }

    /**
     * @see Activity
     */
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();
        // The inflated menu supplies the close and reload items handled in onOptionsItemSelected.
        inflater.inflate(R.menu.webview_menu, menu);

        return true;
    }

    /**
     * @see Activity
     */
    protected final void onDestroy() {
        super.onDestroy();
        appState.activityStack.remove(this);
    }

    /**
     * @see Activity
     */
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null)) {
                // With page history the key only steps back and is consumed. Otherwise the web
                // view is closed, logging is turned off and the activity finishes, and the key
                // still goes to the superclass.
                if (webView.canGoBack()) {
                    webView.goBack();
                    return true;
                } else {
                    sessionManager.closeWebView(this);
                    appState.loggingEnabled = false;
                    finish();
                }
            }
        } catch (Exception e) {
            Logger.logWithException(3, "on key down failed mid web view.", e);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Click on web view menu.<br>
     * Close button will close web view, reload button will refresh web page.
     *
     * @param item selected menu item
     * @return always true
     * @see R.menu#webview_menu
     */
    public final boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        try {
            switch (item.getItemId()) {
                case R.id.item_close:
                    sessionManager.closeWebView(this);
                    appState.loggingEnabled = false;
                    finish();
                    break;
                case R.id.item_reload:
                    if (webView != null) {
                        // A blank page is not reloaded, because reloading would keep it blank.
                        // Instead the view steps back when it has history: about:blank reached
                        // after a visited page returns to that page.
                        if (webView.getUrl().equals("about:blank")) {
                            if (webView.canGoBack()) {
                                webView.goBack();
                            }
                        } else {
                            webView.reload();
                        }
                    }
                    break;
            }
        } catch (Exception e) {
            Logger.logWithException(3, "on options item selected failed mid web view.", e);
        }

        return true;
    }

    /**
     * @see Activity
     */
    public final void onResume() {
        super.onResume();
        Logger.logWithException(2, "onResume Mid App Web View", null);
        // Under the both certificate policy, each resume sets the shared update-required flag.
        if (ConfigHolder.INSTANCE.certificatePolicy == CertificatePolicy.both) {
            appState.updateRequired = true;
        }
    }

    /**
     * @see Activity
     */
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * @see Activity
     */
    public final void onStart() {
        super.onStart();
        try {
            // The view is built only on the first start, so later starts keep the existing view
            // and its history.
            if (webView == null) {

                if (url.startsWith("http")) {
                    WebViewListener webViewClient = new WebViewListener() {
                        // The flow controller's whitelist decides link navigation; the remaining
                        // callbacks take no action.
                        public boolean shouldOverrideUrlLoading(String url) {
                            return sessionManager.openWhitelistedUrl(url);
                        }

                        public void onPageFinished(WebView webView, String url) {
                        }

                        public void onLoadResource(WebView webView, String url) {
                        }

                        public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                        }

                        public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                        }

                        public void onScaleChanged(WebView webView, float oldScale, float newScale) {
                        }

                        public void onUnhandledKeyEvent(WebView webView, KeyEvent event) {
                        }

                        public void onFormResubmission(WebView webView, Message msg, Message dontResend) {
                        }

                        public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse response) {

                        }

                        public void onReceivedTitle(WebView webView, String title) {
                        }
                    };

                    webView = HandlerRegistry.getInstance().getWebViewHandler()
                            .openWebView(this, null, null, webViewClient);
                    WebSettings settings = webView.getSettings();
                    settings.setSupportZoom(true);
                    settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
                    settings.setBuiltInZoomControls(true);

                    String tenantId = sessionManager.getTenantId();
                    if (!"".equals(tenantId)) {
                        tenantId = "?tenantId=" + tenantId;
                    }
                    webView.loadUrl(url + tenantId);

                } else {
                    // An address not starting with "http" is not loaded, and the alert's button
                    // restarts the app through dialogListener.
                    AlertDialogs.showAlert(R.string.err_bad_url, "", 1300, 0, dialogListener, false);
                }
            }
            // The layout is set and the view added to its WebView container once per activity
            // instance; webViewAttached stops a later start from adding the same view again.
            if (webViewAttached == false) {
                setContentView(R.layout.web_view);
                WebView container = findViewById(R.id.webView);
                container.addView(webView);

                /* set download listener if web view has been re-instantiated */
                if (webView != null) {
                    // Downloads started from the page are passed to a DownloadFileTask bound to
                    // this activity.
                    webView.setDownloadListener(new DownloadListener() {
                        public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                                    String mimetype, long contentLength) {
                            DownloadFileTask downloadFileTask = new DownloadFileTask(MidAppWebView.this);
                            downloadFileTask.execute(url);
                        }
                    });
                }
                webViewAttached = true;
            }
            // Under the both policy, the notification follows the saved states: it is shown while
            // the list is non-empty and hidden once it is empty.
            if (ConfigHolder.INSTANCE.certificatePolicy == CertificatePolicy.both) {
                if (!appState.savedStates.isEmpty()) {
                    sessionManager.showNotification(this);
                } else {
                    sessionManager.hideNotification();
                }
            }
        } catch (Exception e) {
            Logger.logWithException(3, "on create failed mid web view.", e);
        }
    }
}
