/*
 * Implements the web view contract as a single shared instance that forwards open, close, download
 * and result lookups to a BrowserHost. Blocked URLs are sorted by security error. The
 * close-browser command ends the maintenance screen, and about:blank is ignored. White-list errors
 * show an alert that restarts the app. Certificate and other errors show one dialog at a time,
 * guarded by appState.busy, whose button steps the web view back. Opening a web view may append an
 * encoded activation code to the URL and then sets JavaScript, caching and layout options on the
 * view the host returns.
 */
package com.selrira.midapp.astdemo.webview;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.bridge.BrowserHost;
import app.bridge.WebViewListener;
import app.bridge.model.ErrorCode;
import app.bridge.model.SecurityError;
import app.bridge.node.info.SsmsNode;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.MaintenanceActivity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.displaymessage.DisplayMessageActivity;
import com.selrira.midapp.astdemo.gui.displaymessage.HardwareDisplayMessageActivity;
import com.selrira.midapp.astdemo.gui.transaction.HardwareTransactionActivity;
import com.selrira.midapp.astdemo.gui.transaction.TransactionActivity;
import com.selrira.midapp.astdemo.gui.transaction.pinauthorization.EnterPinActivity;
import com.selrira.midapp.astdemo.gui.transaction.pinauthorization.HardwareEnterPinActivity;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class WebViewHandler extends BaseWebViewHandler {

    /**
     * Shared app-wide instances. The fields busy, webView, loggingEnabled and activityStack of
     * appState are read and written here.
     */
    private ConfigHolder config = ConfigHolder.INSTANCE;
    private AppState appState = AppState.INSTANCE;

    /**
     * Replaced on every later getInstance call, and used to load the certificate error string, so
     * it should refer to a live activity.
     */
    private MainActivity mainActivity;
    private BrowserHost session;

    private static WebViewHandler instance = null;

    /**
     * Only the first call creates the instance. Later calls take only the activity passed in, and
     * this method has no lock.
     */
    public static WebViewHandler getInstance(MainActivity mainActivity, BrowserHost browserServer) {

        if (instance == null) {

            // Only this first call stores a browser host; hosts passed on later calls are ignored.
            instance = new WebViewHandler(mainActivity, browserServer);
        } else {
            instance.mainActivity = mainActivity;
        }

        return instance;
    }

    private WebViewHandler(MainActivity mainActivity, BrowserHost browserServer) {
        this.session = browserServer;
        this.mainActivity = mainActivity;
    }

    /**
     * Picks the activity an alert attaches to. If the top activity is a transaction, PIN or
     * display-message screen, it walks appState.activityStack downward from index size-2 and
     * returns the first activity of another class. Example: with stack [Main, Transaction,
     * EnterPin] and EnterPin on top, index 1 is skipped and index 0 returns Main. If every lower
     * entry is a skipped type, or the stack has fewer than two entries, it returns null.
     */
    private Activity findVisibleActivity() {

        // contains compares exact classes, so a subclass of a listed activity is not skipped.
        Class clazz = AppUtils.getTopActivity().getClass();

        List<Class<?>> activitiesToSkip = new ArrayList<>();
        activitiesToSkip.add(TransactionActivity.class);
        activitiesToSkip.add(EnterPinActivity.class);
        activitiesToSkip.add(HardwareTransactionActivity.class);
        activitiesToSkip.add(HardwareEnterPinActivity.class);
        activitiesToSkip.add(DisplayMessageActivity.class);
        activitiesToSkip.add(HardwareDisplayMessageActivity.class);

        if (activitiesToSkip.contains(clazz)) {

            for (int index = appState.activityStack.size() - 2; index >= 0; index--) {

                if (!activitiesToSkip.contains(appState.activityStack.get(index).getClass())) {

                    Logger.logWithException(4, "return " + appState.activityStack.get(index).getClass().getSimpleName(), null);

                    return appState.activityStack.get(index);
                }
            }

            return null;
        }

        // Calls getTopActivity again instead of reusing the first result.
        return AppUtils.getTopActivity();
    }

    @Override
    public String getResultText() {

        String resultText = "";

        try {

            // The text is used only when the node reports NO_ERROR. Any exception, including a
            // null along this chain, leaves the empty string.
            SsmsNode result = session.getInformation().getNodeProvider().getSsmsNode2();

            if (result.getError() == ErrorCode.NO_ERROR) {

                resultText = result.getNode();
            }

        } catch (Exception e) {
            // do nothing
        }

        return resultText;
    }

    @Override
    public void onUrlBlocked(String url, SecurityError securityError) {

        Logger.logWithException(2, "onUrlBlocked called on class WebViewHandler", null);
        Logger.logWithException(2, url + ", " + securityError.name(), null);

        // The close-browser command arrives as a blocked URL. It closes the maintenance screen and
        // returns before logging is enabled or the busy flag is touched.
        if ("https://vendor.example/SpecialCommand/closeWebBrowser".equals(url)) {

            MaintenanceActivity maintenanceActivity = ((MaintenanceActivity)
                    AppUtils.findActivityByName("MaintenanceActivity"));

            maintenanceActivity.closeMaintenance();
            return;
        }

        // Do nothing if about:blank is called.
        if ("about:blank".equals(url)) {

            return;
        }

        try {

            // Enabled for every blocked URL that gets past the two early returns, before any
            // dialog is chosen.
            appState.loggingEnabled = true;

            // Shown even while busy, on the activity chosen by findVisibleActivity. Its button
            // clears busy and restarts the app. This branch itself does not set busy.
            if (securityError == SecurityError.WHITE_LIST_ERROR) {

                AlertDialogs.showAlert(findVisibleActivity(),
                        R.string.err_url_blocked, " " + url, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                appState.busy = false;

                                AppFlowController.INSTANCE.restartApp();
                            }
                        });

            } else if (securityError == SecurityError.CERTIFICATE_ERROR) {

                // Busy stops certificate errors from stacking dialogs. The first call shows a
                // message and sets busy, later calls only set it again, and the button clears it
                // and steps the web view back.
                if (!appState.busy) {

                    // The %@ placeholder in the string resource is replaced with the blocked URL.
                    // The string is loaded through mainActivity.
                    AlertDialogs.showMessage(mainActivity.getString(
                            R.string.err_webview_certificate_error).replace("%@", url),

                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    appState.busy = false;

                                    if (appState.webView != null) {

                                        appState.webView.goBack();
                                    }
                                }
                            }, false);
                }

                // Set after the dialog is queued, whether or not one was shown on this call.
                appState.busy = true;

            } else {

                // Other security errors follow the same busy pattern, using the generic
                // URL-blocked alert, which gets no explicit activity.
                if (!appState.busy) {

                    AlertDialogs.showAlert(R.string.err_url_blocked, " " + url, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            appState.busy = false;

                            if (appState.webView != null) {

                                appState.webView.goBack();
                            }
                        }
                    }, false);
                }

                appState.busy = true;
            }
        } catch (Exception e) {

            // Any failure while choosing or showing a dialog is logged and swallowed, so the
            // callback returns normally.
            Logger.logWithException(3, "on url blocked failed.", e);
        }
    }

    /**
     * Synchronized so two callers cannot open a web view at the same time.
     */
    @Override
    public final synchronized WebView openWebView(Activity activity, String url, String eventActivationCode, WebViewListener listener) {

        Logger.logWithException(2, "doOpenWebView", null);

        WebView webView = null;

        try {

            // The activation code is URL-encoded with ISO-8859-1 and added to the very end of the
            // URL. For example, a URL ending in ?code= with the code "a b" becomes ?code=a+b.
            if (eventActivationCode != null) {

                String encoded = URLEncoder.encode(eventActivationCode, "ISO-8859-1");

                if (url != null) {

                    url += encoded;

                } else {

                    // With no URL, the code is appended to the forgot-PIN URL.
                    url = config.webPortalUrl + encoded;
                }
            }

            // Both branches make the same call. url is null here only when both url and the
            // activation code were null.
            if (url == null) {

                webView = session.openWebView(activity, null, listener);

            } else {

                webView = session.openWebView(activity, url, listener);
            }

            // A null web view skips every setting and is returned as null.
            if (webView != null) {

                WebSettings webSettings = webView.getSettings();
                // JavaScript and DOM storage are on, and LOAD_NO_CACHE makes each load go to the
                // network. Multiple windows are off, so pages cannot open a second window.
                webSettings.setJavaScriptEnabled(true);

                // Fills the parent in both directions, with scroll bars drawn over the content
                // edge.
                webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

                webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
                webSettings.setDomStorageEnabled(true);
                webSettings.setLoadsImagesAutomatically(true);
                webSettings.setSupportMultipleWindows(false);
            }

        } catch (Exception e) {

            // Any failure, whether in encoding, the host call or a setting, is logged. The method
            // then returns null, or the web view as far as it was configured.
            Logger.logWithException(3, "Can not open web view.", e);
        }

        return webView;
    }

    @Override
    public final void closeWebView(Activity activity) {

        Logger.logWithException(2, "doCloseWebView", null);

        // Leaves appState.webView and appState.busy unchanged.
        session.closeWebView(activity);
    }

    @Override
    public InputStream openDownload(URL url) {

        Logger.logWithException(2, "doStartDownload", null);

        // Returns the browser host's stream for the URL without wrapping it.
        return session.getHardenedDownload(url);
    }
}
