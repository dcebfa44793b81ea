/*
 * Shows a maintenance page in a web view and, when the activity is created, tells the user why an
 * earlier session ended. onCreate gets a web view from the registered web view handler, nests it
 * in the layout's container, attaches a download listener and then shows the saved-state alert.
 * onResume, which configuration changes also re-run, loads the configured maintenance URL. The
 * activity sits in the shared activity stack from onCreate until onDestroy. The flow controller's
 * whitelist decides link navigation, and a back press with no page history hands control to the
 * flow controller to close the app.
 */
package com.selrira.midapp.astdemo.gui;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.bridge.WebViewListener;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.DownloadFileTask;
import com.selrira.midapp.astdemo.util.Logger;

/**
 * Class MaintenanceActivity provides a webview to show a maintenance page.
 */
public class MaintenanceActivity extends Activity {
    private final String logTag = Logger.formatPrefix(this);
    private AppState appState = AppState.INSTANCE;
    private WebView containerView;
    private WebView contentWebView;

    /**
     * Listener of the maintenance web view; URLs are checked against the whitelist.
     */
    WebViewListener webViewClient = new WebViewListener() {
        // Every link the page tries to open goes to the flow controller's whitelist check, and
        // that result is returned as this listener's answer; the other callbacks take no action.
        public boolean shouldOverrideUrlLoading(String url) {
            return AppFlowController.INSTANCE.openWhitelistedUrl(url);
        }

        public void onPageFinished(WebView view, String url) {

        }

        public void onLoadResource(WebView view, String url) {

        }

        public void onPageStarted(WebView view, String url, Bitmap favicon) {

        }

        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        }

        public void onScaleChanged(WebView view, float oldScale, float newScale) {

        }

        public void onUnhandledKeyEvent(WebView view, KeyEvent event) {

        }

        public void onFormResubmission(WebView view, Message msg, Message dontResend) {

        }

        public void onReceivedHttpError(WebView webView, WebResourceRequest request, WebResourceResponse response) {

        }

        public void onReceivedTitle(WebView view, String title) {

        }
    };
    /**
     * @see android.content.DialogInterface.OnClickListener
     */
    private DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        // The saved-state alert needs no follow-up action, so its button handler does nothing.
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    /**
     * Called when activity starts.<br>
     * If {@link SharedPreferences} exist with key "STATE" value is checked and user is informed about the cause of app logout (if string was set)
     */
    private void showSavedStateDialog() {
        // Saved state is kept in app-private preferences, and a missing STATE key loads as the
        // default, which skips the alert.
        SharedPreferences prefs = getSharedPreferences("selrira_ast_demoapp", MODE_PRIVATE);

        if (null != prefs) {
            String savedState = AppUtils.loadStringPreference(prefs, "STATE", "");

            if (!"".equals(savedState)) {
                // Each saved value maps to exactly one message: "HardwareEnterPinActivity" gives
                // the transaction-cancelled text, "QrLoginActivity" the inactive-session text,
                // "LOGIN_CANCELLED" the background-during-login text, and any other value, such as
                // "MainActivity", the generic logout text.
                int message = -1;

                // get cause for alert message
                if (savedState.equals("TransactionActivity") || savedState.equals("EnterPinActivity")
                        || savedState.equals("HardwareTransactionActivity")
                        || savedState.equals("HardwareEnterPinActivity")) {
                    message = R.string.err_transaction_cancelled;
                } else if (savedState.equals("ChangePinActivity") || savedState.equals("HardwareChangePinActivity")) {
                    message = R.string.err_pin_change_cancelled;
                } else if (savedState.equals("MessageSignActivity") || savedState.equals("QrLoginActivity")) {
                    message = R.string.err_session_inactiv;
                } else {
                    message = R.string.err_session_logout;
                    if (savedState.equals("LOGIN_CANCELLED")) {
                        // user cancels activity during login
                        message = R.string.err_background_during_login;
                    }
                }

                // show alert
                AlertDialogs.showAlert(message, 1200, dialogListener, false);
                // Removing the key and committing it synchronously keeps the same alert from
                // showing on the next creation; if this throws, the error is only logged and the
                // key stays.
                try {
                    // clean up
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("STATE");
                    editor.commit();
                } catch (Exception e) {
                    Logger.logWithException(3, "read saved state failed maintenance.", e);
                }
            }
        }
    }

    /**
     * Turns logging off, lets the flow controller close the web view for this activity and then
     * finishes it.
     */
    public void closeMaintenance() {
        appState.loggingEnabled = false;
        AppFlowController.INSTANCE.closeWebView(this);
        finish();
    }

    /**
     * @see Activity
     */
    public final void onConfigurationChanged(Configuration newConfig) {
        // When a configuration change is delivered here, onResume is re-run, so the maintenance
        // URL loads again.
        super.onConfigurationChanged(newConfig);
        onResume();
    }

    /**
     * @see Activity
     */
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logWithException(2, "onCreate Maintenance", null);

        // Paired with the removal in onDestroy, so the shared stack holds this activity only while
        // it exists.
        appState.activityStack.add(this);

        // Phones, as identified by the device_type resource, are locked to portrait, and other
        // device types keep free orientation.
        if (getResources().getString(R.string.device_type).equals("SMARTPHONE")) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.maintenance);

        containerView = findViewById(R.id.webView);
        try {
            // The content web view comes from the handler, not from the layout; it gets zoom
            // controls with a far default zoom before being added to the layout's WebView
            // container.
            contentWebView = HandlerRegistry.getInstance().getWebViewHandler()
                    .openWebView(this, null, null, webViewClient);

            WebSettings settings = contentWebView.getSettings();
            settings.setSupportZoom(true);
            settings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
            settings.setBuiltInZoomControls(true);
            containerView.addView(contentWebView);

            // Downloads started from the page are handed to a DownloadFileTask bound to this
            // activity.
            contentWebView.setDownloadListener(new DownloadListener() {
                public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                            String mimetype, long contentLength) {
                    DownloadFileTask downloadFileTask = new DownloadFileTask(MaintenanceActivity.this);
                    downloadFileTask.execute(url);
                }
            });
            // The alert runs only after the web view setup succeeds; if any step above throws, the
            // error is logged and the alert is skipped.
            showSavedStateDialog();
        } catch (Exception e) {
            Logger.logWithException(3, "on create failed maintenance.", e);
        }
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
            // Back with page history steps back and consumes the key. Without history, it enables
            // logging, marks the flow step as logging off, closes the web view and asks the flow
            // controller to close the app, then still passes the key to the superclass.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (contentWebView != null)) {
                if (contentWebView.canGoBack()) {
                    contentWebView.goBack();
                    Logger.logWithException(1, logTag + "onKeyDown: webview goes back", null);
                    return true;
                } else {
                    appState.loggingEnabled = true;
                    appState.currentStep = ThemePalettes.FlowStep.LOGGING_OFF;
                    AppFlowController.INSTANCE.closeWebView(this);
                    AppFlowController.INSTANCE.closeApp(ThemePalettes.UiEvent.MAINTENANCE_ACTIVITY_ON_KEY_DOWN);
                }
            }
        } catch (Exception e) {
            Logger.logWithException(3, "on key down failed maintenance.", e);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * @see Activity
     */
    public final void onResume() {
        super.onResume();
        Logger.logWithException(2, "onResume Maintenance", null);
        // Each resume loads the configured maintenance URL again, so returning to the activity
        // reloads the page.
        contentWebView.loadUrl(ConfigHolder.INSTANCE.maintenanceUrl);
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
    }
}
