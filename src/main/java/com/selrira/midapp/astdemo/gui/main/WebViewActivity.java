/*
 * Hosts the WebView kept in the shared AppState and drives the session options menu around it.
 * onCreate reads the launching intent's "BUNDLE" extra to decide whether to hand off to message
 * signing, QR login or an update screen, recording a hand-off in defaultPageDelegated. onResume
 * creates the WebView when none exists and a login name was passed, attaches it to this activity's
 * layout, then either runs the saved-state queue or calls setRegistrationIdOnServer; it clears
 * defaultPageDelegated at the end, so a hand-off affects one resume only. The menu is a small
 * state machine: choosing item_menu or item_menu_token sets menuState and reopens the menu, and
 * onPrepareOptionsMenu shows that submenu and resets the state to 0.
 */
package com.selrira.midapp.astdemo.gui.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.bridge.WebViewListener;
import app.bridge.model.ProductType;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.Activity;
import com.selrira.midapp.astdemo.gui.ConfigActivity;
import com.selrira.midapp.astdemo.gui.HardwareConnectActivity;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.about.AboutActivity;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.gui.offline.OtpActivity;
import com.selrira.midapp.astdemo.gui.update.HardwareUpdateActivity;
import com.selrira.midapp.astdemo.gui.update.UpdateActivity;
import com.selrira.midapp.astdemo.messenger.gui.MessageListActivity;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.DownloadFileTask;
import com.selrira.midapp.astdemo.util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>
 * Activity that hosts the app's WebView
 */
public class WebViewActivity extends Activity {

    /**
     * Shared singletons: the WebView, the saved-state queue and the login flags live in appState,
     * so they outlive this activity instance.
     */
    private AppState appState = AppState.INSTANCE;
    private AppFlowController navigation = AppFlowController.INSTANCE;
    private ConfigHolder config = ConfigHolder.INSTANCE;
    /**
     * Per instance, so a new instance of this activity attaches the shared WebView again in
     * onResume.
     */
    private boolean webViewAttached = false;
    /**
     * Read by onPrepareOptionsMenu, which resets it to 0 after showing a submenu; onResume also
     * resets it.
     */
    private int menuState = 0; // 0 normal, 1 submenu, 2 token menu
    /**
     * Set in onCreate when the bundle sends the user elsewhere; onResume reads it to hold back
     * queue handling and then clears it.
     */
    private boolean defaultPageDelegated = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-runs the resume logic after a configuration change, resetting menuState and
        // reapplying focus, queue and notification handling.
        onResume();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logWithException(2, "onCreate Web View", null);
        // Registers in the shared activity stack; onDestroy removes it again.
        appState.activityStack.add(this);
        final Bundle bundle = getIntent().getBundleExtra("BUNDLE");
        if (bundle.getBoolean("DEVICE_NAME", false)) {
            Logger.logWithException(1, "delegate to device name", null);
            // Under certificate policy both, the device-name flag is not treated as a hand-off, so
            // onResume still handles the queue.
            if (config.certificatePolicy != CertificatePolicy.both) {
                defaultPageDelegated = true;
            }
        }
        if (bundle.getString("DEFAULT_PAGE") != null) {
            defaultPageDelegated = true;
            String defaultPageValue = bundle.getString("DEFAULT_PAGE");
            Logger.logWithException(1, "delegate to default page: " + defaultPageValue, null);
            // Any default page other than the message-sign label opens QR login.
            if (defaultPageValue.equals(getString(R.string.menu_message_sign))) {
                navigation.startActivityOfClass(this, MessageSignActivity.class);
            } else {
                navigation.startActivityOfClass(this, QrLoginActivity.class);
            }
        }
        // An update notice opens a screen for the first saved state, UpdateActivity for a virtual
        // device and HardwareUpdateActivity for anything else, and removes that state after
        // sending it.
        if (bundle.getBoolean("UPDATE_AVAILABLE", false)) {
            Logger.logWithException(1, "delegate to update view", null);
            defaultPageDelegated = true;
            if (!appState.savedStates.isEmpty()) {
                final Intent intent;
                // The saved DEVICE string must name a ProductType constant, since valueOf throws
                // for any other text.
                if (ProductType.valueOf(appState.savedStates.get(0).getString("DEVICE")) == ProductType.VIRTUALDEVICE) {
                    intent = new Intent(this, UpdateActivity.class);
                } else {
                    intent = new Intent(this, HardwareUpdateActivity.class);
                }
                intent.putExtra("BUNDLE", appState.savedStates.get(0));
                this.startActivity(intent);
                appState.savedStates.remove(0);
            } else {
                Logger.logWithException(1, "delegate to update view from handler", null);
                // When the queue is still empty, a timer checks it at once and then every 500 ms
                // on its own thread until a saved state appears. It then opens the same screen and
                // cancels both the task and the timer.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                                   @Override
                                   public void run() {
                                       Logger.logWithException(1, "Try to open Update View", null);
                                       if (!appState.savedStates.isEmpty()) {
                                           final Intent intent;
                                           if (ProductType.valueOf(appState.savedStates.get(0).getString("DEVICE")) == ProductType.VIRTUALDEVICE) {
                                               intent = new Intent(WebViewActivity.this, UpdateActivity.class);
                                           } else {
                                               intent = new Intent(WebViewActivity.this, HardwareUpdateActivity.class);
                                           }
                                           intent.putExtra("BUNDLE", appState.savedStates.get(0));
                                           WebViewActivity.this.startActivity(intent);
                                           appState.savedStates.remove(0);
                                           timer.cancel();
                                           this.cancel();
                                       }
                                   }
                               },
                        0,
                        500);
            }

        }
        // Portrait is forced only when the device_type resource reads SMARTPHONE.
        if (getResources().getString(R.string.device_type).equals("SMARTPHONE")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        try {
            // An inflation failure is logged, and the menu still goes to the superclass.
            getMenuInflater().inflate(R.menu.session_menu, menu);
        } catch (final Exception ex) {
            Logger.logWithException(3, "on create options menu failed web view.", ex);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        appState.activityStack.remove(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back steps through the shared WebView's history and consumes the key instead of
            // passing it to the default handler.
            Logger.logWithException(1, appState.logPrefix + "onKeyDown: we are in WEB, ignore if appWebView is not null", null);
            appState.webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        // The superclass result is ignored and true is returned in every case; no item acts while
        // appState.loginInProgress is set.
        super.onOptionsItemSelected(item);

        try {
            final int id = item.getItemId();
            if (!appState.loginInProgress) {
                switch (id) {
                    case R.id.item_connect_hardware:
                        appState.updateRequired = true;
                        // Fine-location permission gates the hardware connect screen; request code
                        // 101 ties this request to onRequestPermissionsResult, which opens the
                        // screen once the permission is granted.
                        boolean hasCoarseLocationPermission = ContextCompat.checkSelfPermission(getBaseContext(),
                                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                        if (!hasCoarseLocationPermission) {
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    101);
                            pendingPermission = new PendingPermission() {};
                        } else {
                            navigation.startActivityOfClass(this, HardwareConnectActivity.class);
                        }
                        break;
                    case R.id.item_deactivate:
                        navigation.logout();
                        break;
                    case R.id.item_changepin:
                        // Software and both policies change the PIN of the virtual device, and any
                        // other policy changes that of the MIDENTITY device; the choice is stored
                        // in appState.hardwareDevice before the request.
                        if ((config.certificatePolicy == CertificatePolicy.software)
                                || (config.certificatePolicy == CertificatePolicy.both)) {
                            appState.hardwareDevice = ProductType.VIRTUALDEVICE;
                        } else {
                            appState.hardwareDevice = ProductType.MIDENTITY;
                        }
                        HandlerRegistry.getInstance()
                                .getPinChangeHandler()
                                .doPinChangeRequest(appState.hardwareDevice);
                        // The connecting dialog appears only when no saved state is queued; its
                        // cancel button uses connectingCancelListener.
                        if (appState.savedStates.isEmpty()) {
                            ProgressDialogs.showConnectingDialog(R.string.connecting_ssms, R.string.cancel, connectingCancelListener,
                                    true, 0);
                        }
                        break;
                    case R.id.item_hw_changepin:
                        HandlerRegistry.getInstance()
                                .getPinChangeHandler()
                                .doPinChangeRequest(ProductType.MIDENTITY);
                        appState.hardwareDevice = ProductType.MIDENTITY;
                        if (appState.savedStates.isEmpty()) {
                            // Cancelling this hardware PIN change dismisses the dialog, sets
                            // alertShown, disconnects the hardware device and removes pending
                            // hardware messages.
                            ProgressDialogs.showConnectingDialog(R.string.connecting_ssms, R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int id) {
                                            ProgressDialogs.dismissConnectingDialog();
                                            appState.alertShown = true;
                                            HandlerRegistry.getInstance().getHardwareConnectionHandler().disconnectHwDevice();
                                            navigation.removeHardwareMessages();
                                        }
                                    },
                                    true, 0);

                        }
                        break;
                    case R.id.item_disconnect_hardware:
                        // Disconnecting returns the menu to normal and sets loginState to
                        // LOGGED_IN, which makes onPrepareOptionsMenu show connect-hardware again
                        // under policy both.
                        appState.alertShown = true;
                        HandlerRegistry.getInstance().getHardwareConnectionHandler().disconnectHwDevice();
                        menuState = 0;
                        appState.loginState = ThemePalettes.LoginState.LOGGED_IN;
                        break;
                    case R.id.item_info:
                        navigation.startActivityOfClass(this, AboutActivity.class);
                        break;
                    case R.id.item_logout:
                        navigation.restartApp();
                        break;
                    case R.id.item_menu:
                        // Setting the state before the menu reopens makes the next
                        // onPrepareOptionsMenu show the PIN submenu instead of the main items.
                        menuState = 1;
                        com.selrira.midapp.astdemo.util.AppUtils.scheduleOpenOptionsMenu();
                        break;
                    case R.id.item_menu_token:
                        // As above, for the token submenu, which holds hardware PIN change and
                        // disconnect.
                        menuState = 2;
                        com.selrira.midapp.astdemo.util.AppUtils.scheduleOpenOptionsMenu();
                        break;
                    case R.id.item_otp:
                        navigation.startActivityOfClass(this, OtpActivity.class);
                        break;
                    case R.id.item_message_sign:
                        navigation.startActivityOfClass(this, MessageSignActivity.class);
                        break;
                    case R.id.item_message_list:
                        navigation.startActivityOfClass(this, MessageListActivity.class);
                        // The message list opens at its first position.
                        appState.lastListPosition = 0;
                        break;
                    case R.id.item_qr_login:
                        navigation.startActivityOfClass(this, QrLoginActivity.class);
                        break;
                    case R.id.item_homepage:
                        // config.homeButtonUrl is loaded as the home page URL. The item is
                        // hidden when that value is the text "null".
                        appState.webView.loadUrl(config.homeButtonUrl);
                        break;
                    case R.id.item_reload:
                        if (appState.webView != null) {
                            // Stored form data is cleared before the page reloads.
                            appState.webView.clearFormData();
                            appState.webView.reload();
                        }
                        break;
                    case R.id.item_settings:
                        navigation.startActivityOfClass(this, ConfigActivity.class);
                        break;
                }
            }
        } catch (final Exception ex) {
            // Errors are logged, and the item still counts as handled below.
            Logger.logWithException(3, "on options item selected failed web view.", ex);
        }

        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean onPrepareOptionsMenu(final Menu menu) {
        try {
            // In the normal state under policy both, loginState LOGGED_IN shows connect-hardware
            // and any other state shows the token submenu entry. The plain PIN change item is
            // shown only for the other policies.
            if (menuState == 0) {
                if (config.certificatePolicy == CertificatePolicy.both) {
                    menuItem.setVisible(true);
                    if (appState.loginState == ThemePalettes.LoginState.LOGGED_IN) {
                        hwChangePinItem.setVisible(false);
                        connectHardwareItem.setVisible(true);
                        menuTokenItem.setVisible(false);
                        disconnectHardwareItem.setVisible(false);
                    } else {
                        menuTokenItem.setVisible(true);
                        connectHardwareItem.setVisible(false);
                        disconnectHardwareItem.setVisible(false);
                        hwChangePinItem.setVisible(false);
                    }
                    changePinItem.setVisible(false);
                } else {
                    changePinItem.setVisible(true);
                }
                // The comparison ignores case, so "NULL" also hides the item.
                if (!"null".equalsIgnoreCase(config.homeButtonUrl)) {
                    homepageItem.setVisible(true);
                } else {
                    homepageItem.setVisible(false);
                }
                logoutItem.setVisible(config.showLogoutButton);
                infoItem.setVisible(true);
                settingsItem.setVisible(true);
                reloadItem.setVisible(true);
            } else if (menuState == 1) { // menu
                // Submenu states hide the main entries, show only their own items and reset
                // menuState, so the next preparation builds the normal menu.
                menu.findItem(R.id.item_logout).setVisible(false);
                menu.findItem(R.id.item_settings).setVisible(false);
                menu.findItem(R.id.item_info).setVisible(false);
                menu.findItem(R.id.item_menu).setVisible(false);
                menu.findItem(R.id.item_menu_token).setVisible(false);
                menu.findItem(R.id.item_connect_hardware).setVisible(false);
                menu.findItem(R.id.item_changepin).setVisible(true);
                menuState = 0;
                menu.findItem(R.id.item_homepage).setVisible(false);
                menu.findItem(R.id.item_reload).setVisible(false);
                menu.findItem(R.id.item_qr_login).setVisible(false);
                menu.findItem(R.id.item_otp).setVisible(false);
                menu.findItem(R.id.item_message_list).setVisible(false);
                menu.findItem(R.id.item_message_sign).setVisible(false);
            } else { // token menu
                menu.findItem(R.id.item_logout).setVisible(false);
                menu.findItem(R.id.item_settings).setVisible(false);
                menu.findItem(R.id.item_info).setVisible(false);
                menu.findItem(R.id.item_menu).setVisible(false);
                menu.findItem(R.id.item_menu_token).setVisible(false);
                menu.findItem(R.id.item_hw_changepin).setVisible(true);
                menu.findItem(R.id.item_disconnect_hardware).setVisible(true);
                menuState = 0;
                menu.findItem(R.id.item_homepage).setVisible(false);
                menu.findItem(R.id.item_reload).setVisible(false);
                menu.findItem(R.id.item_qr_login).setVisible(false);
                menu.findItem(R.id.item_message_list).setVisible(false);
                menu.findItem(R.id.item_message_sign).setVisible(false);
                menu.findItem(R.id.item_otp).setVisible(false);
            }
        } catch (Exception ex) {
            Logger.logWithException(3, "on prepare options menu failed web view.", ex);
        }

        // The superclass runs after the items are set, and its result is ignored.
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 101) {
            // An empty grantResults array, which an interrupted request can give, counts as
            // denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                navigation.startActivityOfClass(this, HardwareConnectActivity.class);
                Logger.log(1, "ACCESS_FINE_LOCATION permission granted!");
            } else {
                Toast.makeText(this, getString(R.string.err_coarse_location_failed), Toast.LENGTH_SHORT).show();
                Logger.log(1, "ACCESS_FINE_LOCATION permission not granted!");
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public final void onResume() {
        super.onResume();
        Logger.logWithException(2, "onResume Web View", null);
        // Every resume starts from the normal menu.
        menuState = 0;
        // A cancelled device-name step is kept; any other step becomes LOGGED_IN.
        if (!(appState.currentStep == ThemePalettes.FlowStep.SOFTWARE_DEVICE_NAME_CANCELLED
                || appState.currentStep == ThemePalettes.FlowStep.HARDWARE_DEVICE_NAME_CANCELLED)) {
            appState.currentStep = ThemePalettes.FlowStep.LOGGED_IN;
        }

        // updateRequired is false only when the policy is both, idleView is "WebViewActivity" and
        // onCreate made no hand-off. Any other policy gives true.
        appState.updateRequired = !((config.certificatePolicy == CertificatePolicy.both)
                && (config.idleView.equals("WebViewActivity"))
                && (!defaultPageDelegated));

        setupNavigation(this, R.string.menu_web_view);

        // An existing WebView regains focus and, if it shows about:blank or a URL not starting
        // with "http", steps back one page.
        if (appState.webView != null) {
            appState.webView.requestFocus();
            if (appState.webView.getUrl() != null) {
                if (appState.webView.getUrl().equals("about:blank") || !appState.webView.getUrl().startsWith("http")) {
                    appState.webView.goBack();
                }
            }
        } else {
            String username = null;
            final Bundle b = getIntent().getBundleExtra("BUNDLE");

            if (b != null) {
                username = b.getString("LOGIN_OTP");
            }
            // The extra is removed once its login name is read, so a later resume cannot load the
            // portal again from the same intent.
            getIntent().removeExtra("BUNDLE");
            WebViewListener listener = new WebViewListener() {
                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {

                }

                @Override
                public void onPageFinished(WebView view, String url) {

                }

                @Override
                public void onUnhandledKeyEvent(WebView view, KeyEvent event) {

                }

                @Override
                public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

                }

                @Override
                public void onFormResubmission(WebView webview, Message cancelMsg, Message continueMsg) {

                }

                @Override
                public boolean shouldOverrideUrlLoading(String url) {
                    // Only this callback acts: openWhitelistedUrl decides whether loading is
                    // overridden. The other listener methods are empty.
                    return navigation.openWhitelistedUrl(url);
                }

                @Override
                public void onScaleChanged(WebView view, float oldScale,
                              float newScale) {

                }

                @Override
                public void onLoadResource(WebView view, String url) {
                }

                @Override
                public void onReceivedTitle(WebView view, String url) {
                }
            };
            // The WebView is created only when a login name was passed; otherwise appState.webView
            // stays null and nothing is attached below.
            if (username != null) {
                appState.webView = HandlerRegistry.getInstance().getWebViewHandler().openWebView(this, null, null, listener);
                String userName = "";
                try {
                    // The name is URL-encoded as ISO-8859-1; if that throws, the empty name is
                    // kept.
                    userName = URLEncoder.encode(username, "ISO-8859-1");
                } catch (final UnsupportedEncodingException ex) {
                    Logger.logWithException(3, "webview encoding error", ex);
                }
                WebSettings webSettings = appState.webView.getSettings();
                webSettings.setSupportZoom(true);
                webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
                webSettings.setBuiltInZoomControls(true);
                String tenantId = navigation.getTenantId();
                String nodeId = HandlerRegistry.getInstance().getWebViewHandler().getResultText();
                // Empty ids add nothing; non-empty ids become query parameters, e.g. tenant "t1"
                // gives "&tenantId=t1". The username is appended directly after webPortalUrl.
                tenantId = ("".equals(tenantId)) ? tenantId : "&tenantId=" + tenantId;
                nodeId = ("".equals(nodeId)) ? nodeId : "&nodeId=" + nodeId;
                // Example: webPortalUrl P, user "a b", tenant "t1" and an empty node id give P +
                // "a+b&tenantId=t1".
                appState.webView.loadUrl(config.webPortalUrl + userName + tenantId + nodeId);
                appState.webView.getSettings().setSaveFormData(false);
            }
        }

        // Runs once per instance and only when a WebView exists.
        if (!webViewAttached && appState.webView != null) {
            // Add the WebView programmatically if it wasn't added to the view
            // before.
            setContentView(R.layout.web_view);
            // addView throws if the child already has a parent, which is why the shared WebView is
            // detached first.
            WebView appWebViewContainer = (WebView) this.findViewById(R.id.webView);
            // Remove webView from parent if it still is attached elsewhere
            if (appState.webView.getParent() != null) {
                ((ViewGroup) appState.webView.getParent()).removeView(appState.webView);
            }

            // Add webView to the UI
            appWebViewContainer.addView(appState.webView);

            webViewAttached = true;
            // Downloads started in the page go to DownloadFileTask, which gets only the URL.
            appState.webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                            String mimetype, long contentLength) {
                    new DownloadFileTask(WebViewActivity.this).execute(url);
                }
            });
        }
        // Under policy both, queued states show a notification when another idle view is set, or
        // run when this is the idle view and no hand-off happened. An empty queue hides the
        // notification and calls setRegistrationIdOnServer.
        if (config.certificatePolicy == CertificatePolicy.both) {
            if (!appState.savedStates.isEmpty() && !config.idleView.equals("WebViewActivity")) {
                navigation.showNotification(this);
            } else if (!appState.savedStates.isEmpty() && config.idleView.equals("WebViewActivity")
                    && !defaultPageDelegated) {
                navigation.runQueue();
            }
            if (appState.savedStates.isEmpty()) {
                navigation.hideNotification();
                navigation.setRegistrationIdOnServer();
            }
        } else {
            // Under other policies a non-empty queue runs unless a hand-off happened, and an empty
            // queue calls setRegistrationIdOnServer.
            if (!appState.savedStates.isEmpty() && !defaultPageDelegated) {
                navigation.runQueue();
            } else if (appState.savedStates.isEmpty()) {
                navigation.setRegistrationIdOnServer();
            }
        }
        // The hand-off flag lasts for one resume only.
        if (defaultPageDelegated) {
            defaultPageDelegated = false;
        }
        MainActivity.uiActive = true;
    }

    /**
     * Cancel button of the PIN-change connecting dialog. Hardware policy marks the UI inactive and
     * disconnects the hardware; the other policies restart the app.
     */
    private final DialogInterface.OnClickListener connectingCancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int id) {
            if (config.certificatePolicy == CertificatePolicy.hardware) {
                MainActivity.uiActive = false;
                navigation.disconnectHardware();
            } else {
                navigation.restartApp();
            }
        }
    };

    private PendingPermission pendingPermission;

    private interface PendingPermission {

    }
}
