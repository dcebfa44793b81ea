/*
 * Drives app startup against the BrowserHost SDK. init reads the app configuration bytes from the
 * SDK, parses them and copies the values into the shared ConfigHolder, then picks a language and
 * calls the SDK's own init with a six-byte version block. One shared instance exists, and each
 * getInstance call swaps in the activity it is given. The handler writes into the AppState and
 * ConfigHolder singletons that other screens read. Any config or SDK failure shows an alert whose
 * button closes the app. As an SDK callback it answers config parameter queries by key ordinal and
 * records device information pushed by the SDK; its other callbacks do nothing.
 */
package com.selrira.midapp.astdemo.initialization;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.bridge.BrowserHost;
import app.bridge.model.AsnType;
import app.bridge.model.AstStatus;
import app.bridge.model.ClientType;
import app.bridge.model.ConfigKey;
import app.bridge.model.ConfirmationType;
import app.bridge.model.ConnectionState;
import app.bridge.model.DeviceProperty;
import app.bridge.model.PinEvent;
import app.bridge.model.ProductType;
import app.bridge.model.SecurityError;
import app.bridge.model.Severity;
import app.bridge.model.SmartCardStatus;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.callback.BaseCallback;
import com.selrira.midapp.astdemo.activation.ActivationHandlerBoth;
import com.selrira.midapp.astdemo.handler2.TransactionHandlerBoth;
import com.selrira.midapp.astdemo.handler2.TransactionHandlerVD;
import com.selrira.midapp.astdemo.config.App;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.config.ConfigParser;
import com.selrira.midapp.astdemo.gui.BlockedDeviceActivity;
import com.selrira.midapp.astdemo.gui.MainActivity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * SDK callback whose only callbacks with a body are getAppConfigParameter and
 * onInformationAvailable; the public init method is the startup entry point and must run before
 * the SDK can report status OK.
 */
public class InitializationHandler extends BaseCallback {

    /**
     * Created lazily by getInstance and never cleared, so it lives for the whole process.
     */
    private static InitializationHandler instance;

    /**
     * May be null. init only reaches sdk.init when a parsed config exists, and a config only
     * exists when sdk was non-null at the time it was read.
     */
    private BrowserHost sdk;
    /**
     * Replaced on every getInstance call, so dialogs, preferences and resources always go through
     * the most recently passed activity.
     */
    private MainActivity activity;
    /**
     * Shared singletons: values written here are read by other screens, and values read here
     * (busy, configBundle) may be set elsewhere.
     */
    private AppState state = AppState.INSTANCE;
    private ConfigHolder config = ConfigHolder.INSTANCE;
    private AppFlowController navigator = AppFlowController.INSTANCE;


    private InitializationHandler(MainActivity activity, BrowserHost sdk) {
        this.sdk = sdk;
        this.activity = activity;
    }

    /**
     * Must run before sdk.init, because state.publicKey is passed to it; init calls it first.
     */
    private void initVersion() {
        state.publicKey = new byte[6];

        //prepare public key
        //public key is misused for app version, which is sent during init call
        state.publicKey[0] = (byte) activity.getResources().getInteger(R.integer.app_version_major);
        state.publicKey[1] = (byte) activity.getResources().getInteger(R.integer.app_version_minor);
        int build = activity.getResources().getInteger(R.integer.app_version_build);
        // The mask keeps only bits above the low 24, so any build below 16777216 leaves byte 2 at
        // 0.
        state.publicKey[2] = (byte) ((~0xffffff & build) / 16777215);
        // Only bits 16 to 23 survive the mask, so any build below 65536 leaves byte 3 at 0.
        state.publicKey[3] = (byte) ((0xff0000 & build) / 65535);
        // For build 300 (0x12C) the mask gives 256, and 256 / 255 = 1 goes into byte 4.
        state.publicKey[4] = (byte) ((0xff00 & build) / 255);
        // For build 300 this keeps 0x2C, so byte 5 is 44.
        state.publicKey[5] = (byte) (build & 0xff);

        // Uses the full build integer rather than the split bytes; major 2, minor 5 and build 300
        // give "2.5.300".
        state.deviceName = state.publicKey[0] + "." + state.publicKey[1] + "." + activity.getResources().getInteger(R.integer.app_version_build);
    }

    /**
     * Returns the saved bundle name only if it is still among the listed config bundles. It
     * returns "" when none is saved, when the listing is null, or when there is no match.
     * state.configBundle is reset first, so a stale value never survives.
     */
    private String loadBundleName() {
        // Same preferences file that loadPreferences reads and onInformationAvailable writes the
        // tenant id to.
        SharedPreferences preferences = activity.getSharedPreferences("selrira_ast_demoapp", Context.MODE_PRIVATE);
        state.configBundle = "";

        // The bundle listing is re-read on each call, so a bundle removed since the last call no
        // longer matches.
        state.configBundles = AppUtils.listConfigBundles(activity.getApplicationContext());
        final String bundleName = AppUtils.loadStringPreference(preferences, "CONFIG_BUNDLE", "");
        if (!"".equals(bundleName)) {
            if (state.configBundles != null) {
                for (int i = 0; i < state.configBundles.length; i++) {
                    if (state.configBundles[i].equals(bundleName)) {
                        state.configBundle = bundleName;
                        break;
                    }
                }
            }
        }
        Logger.logWithException(2, "get assets -> " + state.configBundle, null);
        return state.configBundle;
    }

    /**
     * Called from init before the config is read; it refreshes the notification flag and the
     * bundle name from stored preferences.
     */
    private void loadPreferences() {
        Logger.logWithException(2, "load preferences", null);

        SharedPreferences preferences = activity.getSharedPreferences("selrira_ast_demoapp", Context.MODE_PRIVATE);
        // When no preferences object is returned, state keeps its previous notification flag and
        // bundle values.
        if (preferences != null) {
            boolean playNotificationSound = AppUtils.loadBooleanPreference(preferences, "PLAY_NOTIFICATION", true);
            Logger.logWithException(2, "preference - play notification: " + playNotificationSound, null);
            // PLAY_NOTIFICATION defaults to true when absent and is kept in state.playNotification.
            state.playNotification = playNotificationSound;

            // Same bundle check as loadBundleName: configBundle holds a bundle name only when it
            // matches a listed bundle, otherwise "".
            final String bundleName = AppUtils.loadStringPreference(preferences, "CONFIG_BUNDLE", "");
            state.configBundle = "";
            state.configBundles = AppUtils.listConfigBundles(activity.getApplicationContext());
            if (!"".equals(bundleName)) {
                if (state.configBundles != null) {
                    for (int i = 0; i < state.configBundles.length; i++) {
                        if (state.configBundles[i].equals(bundleName)) {
                            state.configBundle = bundleName;
                            break;
                        }
                    }
                }
            }

            Logger.logWithException(2, "preference - bundle: " + state.configBundle, null);
        }
    }

    /**
     * Returns whatever sdk was last set, which can be null.
     */
    public final BrowserHost getSdk() {
        return sdk;
    }

    /**
     * Only the first call creates the instance, so later calls keep the first sdk and take the
     * activity passed in. Use setSdk to replace the sdk afterwards.
     */
    public static InitializationHandler getInstance(MainActivity activity, BrowserHost sdk) {
        if (instance == null)
            instance = new InitializationHandler(activity, sdk);
        else
            instance.activity = activity;

        return instance;
    }

    /**
     * Swaps only the sdk reference; initialized state and config from an earlier init stay as they
     * are.
     */
    public void setSdk(BrowserHost sdk) {
        this.sdk = sdk;
    }

    /**
     * Runs the whole startup inside ActivationHandlerBoth.lock, so it cannot overlap with any
     * other code that holds the same lock.
     */
    public void init(final ThemePalettes.ResumeEvent event) {
        synchronized (ActivationHandlerBoth.lock) {


            Logger.logWithException(1, "init: " + event, null);
            Logger.setContext(activity.getApplicationContext());

            // Version bytes and deviceName are rebuilt on each init, so a later call always sends
            // the current resource values.
            initVersion();

            // Clears any user name left from an earlier session before the SDK starts again.
            state.userName = "";

            loadPreferences();

            ThemePalettes.FlowStep status = ThemePalettes.FlowStep.OK;

            App app;
            try {

                // bytes stays null when there is no sdk or the SDK returns no config; both cases
                // end in the missing-config alert below.
                byte[] bytes = null;
                if (sdk != null) {
                    bytes = sdk.readAppConfig();
                }

                if (bytes == null) {
                    app = null;
                } else {
                    InputStream s = new ByteArrayInputStream(bytes);
                    ConfigParser configParser = new ConfigParser();
                    app = configParser.parse(s);
                }
            } catch (Exception e) {
                Logger.logWithException(3, "get app config failed.", e);
                app = null;
            }

            if (app != null) {
                status = applyAppConfig(app);
                // applyAppConfig has already shown its own alert on the calling thread; this
                // branch joins the same error list again and shows it through the top activity's
                // UI thread.
                if (status == ThemePalettes.FlowStep.APP_CONFIG_FAILED) {
                    List<String> warnings = app.getAppConfigErrors();
                    StringBuilder message = new StringBuilder();
                    // Each warning is prefixed with a newline, so ["a", "b"] becomes "\na\nb".
                    for (int i = 0; i < warnings.size(); i++) {
                        message.append("\n");
                        message.append(warnings.get(i));
                    }

                    final String m = message.toString();

                    AppUtils.getTopActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialogs.showAlert(R.string.err_xml_parsing, m, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    navigator.closeApp(ThemePalettes.UiEvent.INITIALIZATION_HANDLER_INIT_APP_CONFIG_MISSING_PARAMETER);
                                }
                            }, false);
                        }
                    });

                } else {

                    // A default login page is written only when none is stored yet, with web view
                    // first, then message sign, then QR login.
                    if (AppUtils.getDefaultLoginPage().equals("")) {
                        if (config.useWebView) {
                            AppUtils.saveDefaultLoginPage(activity.getString(R.string.menu_web_view));
                        } else if (config.useMessageSign) {
                            AppUtils.saveDefaultLoginPage(activity.getString(R.string.menu_message_sign));
                        } else {
                            AppUtils.saveDefaultLoginPage(activity.getString(R.string.menu_qr_login));
                        }
                    }
                    // Mode numbers: a hardware policy gives 2, both gives 3, and any other policy
                    // gives 1.
                    if (config.certificatePolicy == CertificatePolicy.hardware) {
                        activity.setMode(2);
                    } else if (config.certificatePolicy == CertificatePolicy.both) {
                        activity.setMode(3);
                    } else {
                        activity.setMode(1);
                    }
                }
            } else {
                // Marking the status as failed here keeps the language setup and sdk.init below
                // from running.
                status = ThemePalettes.FlowStep.APP_CONFIG_FAILED;


                Logger.logWithException(2, "InitializationHandler - AppState: " + status, null);

                // While state.busy is set, no alert is raised; the failure is only logged and the
                // app stays open.
                if (!state.busy) {
                    AppUtils.getTopActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            AlertDialogs.showAlert(R.string.err_app_config_file_missing, "", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    navigator.closeApp(ThemePalettes.UiEvent.INITIALIZATION_HANDLER_INIT_APP_CONFIG_MISSING);
                                }
                            }, false);
                        }
                    });

                }
            }

            if (status == ThemePalettes.FlowStep.OK) {

                //prepare language
                String language = Locale.getDefault().getLanguage();

                // With device language "fr", supported ["de", "en"] and default "en", the SDK gets
                // "en".
                if (!config.supportedLanguages.contains(language)) {
                    language = config.defaultLanguage;
                } else {
                    // An empty device language only reaches this branch when the supported list
                    // holds "", which happens when the configured language string is empty;
                    // Locale.GERMANY.getCountry() gives "DE", which becomes "de" after
                    // lowercasing.
                    if (language.length() <= 0) {
                        language = Locale.GERMANY.getCountry();
                    }
                }

                //lowercase language is needed as parameter for sdk init
                language = language.toLowerCase();

                // Both static counters are reset to 0 before the SDK starts, so counts from an
                // earlier session do not carry over.
                TransactionHandlerVD.blockDepth = 0;
                TransactionHandlerBoth.activeTransactionCount = 0;
                long startMillis = System.currentTimeMillis();

                // Passes the lowercase language, the six-byte version block from initVersion and
                // the app name.
                final AstStatus astStatus = sdk.init(language, state.publicKey, activity.getResources().

                        getString(R.string.app_name));

                final long endMillis = System.currentTimeMillis();

                // The toast must be posted to the UI thread, because init runs on the caller's
                // thread.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(activity.getApplicationContext(), "Init took " + (endMillis - startMillis) + "ms", Toast.LENGTH_LONG).show();
                    }
                });


                Logger.logWithException(2, "InitializationHandler - SDK initialized - Init Time: " + (endMillis - startMillis) + "ms", null);

                Logger.logWithException(2, "InitializationHandler - SDK initialized - AstStatus: " + astStatus, null);

                // state.initialized is set only for AstStatus.OK; any other status leaves it as it
                // was.
                if (astStatus == AstStatus.OK) {
                    state.initialized = true;

                    // Under a hardware-only policy, the connect or login screen opens right after
                    // a successful init.
                    if (config.certificatePolicy == CertificatePolicy.hardware) {
                        activity.openConnectOrLogin();
                    }
                } else {
                    // As with a missing config, an SDK init failure raises no alert while
                    // state.busy is set.
                    if (!state.busy) {
                        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
                            public void run() {
                                AlertDialogs.showAlert(R.string.err_sdk_config_incorrect, "", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        navigator.closeApp(ThemePalettes.UiEvent.INITIALIZATION_HANDLER_INIT_NOT_OK);
                                    }
                                }, false);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Copies every parsed value into ConfigHolder, but only when the parser reported no errors.
     * With errors, it shows an alert whose button closes the app and returns APP_CONFIG_FAILED
     * without touching config.
     */
    private ThemePalettes.FlowStep applyAppConfig(App app) {

        if (app.getAppConfigErrors().size() > 0) {
            List<String> warnings = app.getAppConfigErrors();
            StringBuilder message = new StringBuilder();
            for (int i = 0; i < warnings.size(); i++) {
                message.append("\n");
                message.append(warnings.get(i));
            }

            // Shown directly on the thread that called init, not posted through runOnUiThread.
            AlertDialogs.showAlert(R.string.err_xml_parsing, message.toString(), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    navigator.closeApp(ThemePalettes.UiEvent.INITIALIZATION_HANDLER_READ_APP_CONFIG);
                }
            }, false);
            return ThemePalettes.FlowStep.APP_CONFIG_FAILED;
        }

        config.idleView = app.getIdleView();
        // Maps the idle view name to a screen class name: "WebView" gives WebViewActivity,
        // "MessageSign" gives MessageSignActivity, and any other value falls back to
        // QrLoginActivity.
        if (config.idleView.equals("WebView")) {
            config.idleView = "WebViewActivity";
        } else if (config.idleView.equals("MessageSign")) {
            config.idleView = "MessageSignActivity";
        } else {
            config.idleView = "QrLoginActivity";
        }
        config.webPortalUrl = app.getWebPortalUrl();
        config.useDeviceNameSoftware = app.isUseDeviceNameSoftware();
        config.useDeviceNameHardware = app.isUseDeviceNameHardware();
        config.trustMessageSignUrl = app.getTrustMessageSignUrl();
        config.requestActivationNumberUrl = app.getRequestActivationNumberUrl();
        config.forgotActivationNumberUrl = app.getForgotActivationNumberUrl();
        config.useWebView = app.isUseWebView();
        config.useMessageSign = app.isUseMessageSign();
        config.forgotPinUrl = app.getForgotPinUrl();
        // Copied into a new ArrayList, so later changes to the list do not write back into the
        // parsed array.
        config.whitelist = new ArrayList<>(Arrays.asList(app.getWhitelist()));
        config.pinRegexp = app.getPinRegexp();
        config.pukRegexp = app.getPukRegexp();
        config.activationRegexp = app.getActivationRegexp();
        config.openOnLogoutUrl = app.getOpenOnLogoutUrl();
        config.forgotPinUrlHardware = app.getForgotPinUrlHardware();
        config.certificatePolicy = app.getCertificatePolicy();

        config.connectionRetryCounter = app.getConnectionRetryCounter();
        config.connectionRetryInterval = app.getConnectionRetryInterval();
        config.allowedDevices = app.getAllowedDevices();
        config.appInactivityTimeout = app.getAppInactivityTimeout();
        config.serverBusyTimeout = app.getServerBusyTimeout();
        config.showPinUnblockDialog = app.isShowPinUnblockDialog();
        config.showLogoutButton = app.isShowLogoutButton();
        config.showReActivate = app.isShowReActivate();

        // Read here but split only at the end, after the external whitelist has been handled.
        String languageCodes = app.getSupportedLanguages();
        config.defaultLanguage = app.getDefaultLanguage();

        config.useAutoLogin = app.isUseAutoLogin();
        config.supportFamilyScenario = app.isSupportFamilyScenario();
        config.useOTP = app.isUseOTP();
        config.useOfflineMode = app.isUseOfflineMode();
        config.maintenanceUrl = app.getMaintenanceUrl();
        config.homeButtonUrl = app.getHomeButtonUrl();
        // The inbox flag is a string in the config; only "true", in any case, turns it on, and any
        // other text gives false.
        config.useInbox = Boolean.parseBoolean(app.getUseInbox());
        config.usePushNotification = app.isUsePushNotification();
        config.bluetoothTimeout = app.getBluetoothTimeout();
        config.useQRCode = app.isUseQRCode();
        config.localPinVerification = app.isLocalPinVerification();
        config.useResumeAfterBackground = app.isUseResumeAfterBackground();

        // When the config has no external whitelist, the previous list is kept.
        if (app.getExternalWhitelist() != null) {
            config.externalWhitelist = new ArrayList<>(Arrays.asList(app.getExternalWhitelist()));
        }

        // A fresh list on every apply, so languages from an earlier config do not linger.
        config.supportedLanguages = new ArrayList<>();
        // Codes are split on commas without trimming: "de,en,fr" gives three entries, while "de,
        // en" gives "de" and " en", and " en" never matches a device language.
        if (languageCodes.contains(",")) {
            for (String code : languageCodes.split(",")) {
                config.supportedLanguages.add(code);
            }
        } else {
            config.supportedLanguages.add(languageCodes);
        }

        // Reaching this point means the parser reported no errors, so init goes on to the default
        // page and mode setup.
        return ThemePalettes.FlowStep.OK;
    }

    @Override
    public final Object getAppConfigParameter(ConfigKey key) {
        Object retObj = null;
        Logger.logWithException(1, "getAppConfigParameter called on class InitializationHandler", null);
        try {
            switch (key.ordinal()) {
                case 0:
                    Logger.logWithException(1, "Parameter (" + key.name() + "): " + config.whitelist, null);
                    retObj = config.whitelist;
                    break;
                case 1:
                    // This logs the configBundle from before loadBundleName refreshes it, so the logged
                    // value can differ from the one returned.
                    Logger.logWithException(1, "Parameter (" + key.name() + "): " + state.configBundle, null);
                    // Re-reads the preference and the bundle listing, so the SDK gets the current
                    // bundle name, or "" when it no longer exists.
                    retObj = loadBundleName();
                    break;
                case 3:
                    Logger.logWithException(1, "Parameter (" + key.name() + "): " + config.certificatePolicy.name(), null);

                    // Returned as the enum constant's name, a String, not as the CertificatePolicy
                    // value.
                    retObj = config.certificatePolicy.name();
                    break;
                case 4:
                    Logger.logWithException(1, "Parameter (" + key.name() + "): " + config.serverBusyTimeout, null);
                    // Numeric and boolean config values are autoboxed into the Object result.
                    retObj = config.serverBusyTimeout;
                    break;
                case 5:
                    Logger.logWithException(1, "Parameter (" + key.name() + "): " + config.connectionRetryCounter, null);
                    retObj = config.connectionRetryCounter;
                    break;
                case 6:
                    Logger.logWithException(1, "Parameter (" + key.name() + "): " + config.connectionRetryInterval, null);
                    retObj = config.connectionRetryInterval;
                    break;
                case 7:
                    // Returns the bundled web view error page resource; this is the only case that
                    // logs nothing.
                    retObj = AppUtils.readRawResource(activity, R.raw.webview_errorpage);
                    break;
                case 8:
                    Logger.logWithException(1, "Parameter (" + key.name() + "): " + config.useDeviceNameSoftware, null);

                    retObj = config.useDeviceNameSoftware;
                    break;
                case 9:
                    Logger.logWithException(1, "Parameter (" + key.name() + "): " + config.useDeviceNameHardware, null);

                    retObj = config.useDeviceNameHardware;
                    break;
                case 13:
                    Logger.logWithException(1, "Parameter (" + key.name() + "): " + config.allowedDevices, null);

                    retObj = config.allowedDevices;
                    break;
                case 14:
                    Logger.logWithException(1, "Parameter (" + key.name() + "): " + config.localPinVerification, null);

                    retObj = config.localPinVerification;
                    break;
                case 15:
                    Logger.logWithException(1, "Parameter (" + key.name() + "): " + config.bluetoothTimeout, null);

                    retObj = config.bluetoothTimeout;
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.logWithException(3, "get app config parameter failed.", e);
        }
        return retObj;
    }

    /**
     * Busy begin and end do nothing here; init reads state.busy, but nothing in this handler sets
     * it.
     */
    @Override
    public final void onBusyBegin() {

    }


    /**
     * Exit and the deactivation, PIN, activation and transaction callbacks below have empty
     * bodies, because this handler only deals with startup.
     */
    @Override
    public final void appExit(int credentialId) {
    }

    @Override
    public final void onDeactivateEnd(AstStatus astStatus, List<String> messages) {
    }

    @Override
    public final void onPinUnblockEnd(AstStatus astStatus, int code) {
    }

    @Override
    public final void onActivationEnd(ProductType productType, AstStatus astStatus) {

    }

    @Override
    public final void onActivationBegin(ProductType productType) {
    }

    @Override
    public final void onPinChangeEnd(ProductType productType, AstStatus astStatus, int result) {

    }

    @Override
    public final void onTransactionBlockEnd(ProductType productType) {

    }


    @Override
    public final void onBusyEnd() {
    }

    @Override
    public final void onTransactionEnd(ProductType productType, AstStatus astStatus) {

    }

    @Override
    public final void onReActivationEnd(AstStatus status) {

    }


    @Override
    public final void onPinUnblockBegin() {
    }

    @Override
    public final void onPinChangeBegin(ProductType productType, AstStatus astStatus) {
    }

    @Override
    public final void onGetPropertyBegin(ProductType productType, AstStatus astStatus) {
    }

    @Override
    public final void onDisconnectHwDeviceEnd(AstStatus status) {
    }


    @Override
    public final void onInfoHardwareTransactionBegin() {
    }

    @Override
    public final void onConnectHwDeviceEnd(AstStatus status) {
    }

    @Override
    public final void onInfoHardwareDisplayMessageBegin() {
    }

    @Override
    public final void onTransportPinEnd(AstStatus status) {
    }

    @Override
    public final void onGetPropertyEnd(ProductType productType, AstStatus astStatus, byte[] serialNumber, AsnType asnType, int transId, int reqId) {
    }

    @Override
    public final void onSetPropertyBegin(ProductType productType, AstStatus astStatus) {

    }

    @Override
    public final void onDetectHwDevicesEnd(AstStatus astStatus, List<String> messages) {
    }


    @Override
    public final void onLoginEnd(ProductType productType, AstStatus astStatus, String userName, String password, int transId, int reqId) {

    }

    /**
     * Each property is matched by a separate check, and values arrive as byte arrays except
     * DEVICE_ID, which is cast to int. A value of the wrong type throws, and the outer catch logs
     * it, so the callback never fails the SDK.
     */
    @Override
    public final void onInformationAvailable(ClientType clientType, DeviceProperty key, Object value) {

        Logger.logWithException(1, "onInformationAvailable - " + clientType.name() + " - " + key.name(), null);
        try {
            if (key.name().equals("DEVICE_HARDWARE_VERSION")) {
                state.hardwareVersion = (byte[]) value;
            }

            if (key.name().equals("DEVICE_SERIAL_NUMBER")) {
                // The bytes are decoded with the platform default charset.
                state.hardwareSerialNumber = new String((byte[]) value);
            }

            if (key.name().equals("TENANT_ID")) {
                String tenantId = new String((byte[]) value);
                // An empty tenant id is ignored, so a previously stored tenant id is not
                // overwritten with "".
                if (!"".equals(tenantId)) {
                    try {
                        Logger.logWithException(1, "set tenant id: " + tenantId, null);
                        SharedPreferences preferences = activity.getSharedPreferences("selrira_ast_demoapp", Context.MODE_PRIVATE);
                        if (preferences != null) {
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("TENANT_ID", tenantId);
                            // commit writes synchronously on the callback thread; a failure to
                            // save is only logged.
                            editor.commit();
                        }
                    } catch (Exception e) {
                        Logger.logWithException(3, "tenant id could not be saved.", e);
                    }
                }
            }

            if (key.name().equals("LOCAL_KS_DEVICE_NAME")) {
                // The name is stored as the software name for VIRTUAL_DEVICE clients and as the
                // hardware device name for every other client type.
                if (clientType.name().equals("VIRTUAL_DEVICE")) {
                    state.softwareName = new String((byte[]) value);
                } else {
                    state.hardwareDeviceName = new String((byte[]) value);
                }
            }

            if (key == DeviceProperty.MASS_ACTIVATION_NECESSARY) {
                // The connecting dialog is replaced by a waiting dialog that carries the mass
                // reactivation message.
                ProgressDialogs.dismissConnectingDialog();
                ProgressDialogs.showWaitingDialog(activity.getString(R.string.dlg_reactivate_mass));
            }

            if (key == DeviceProperty.SDK_VERSION) {
                try {
                    // Crashlytics errors are caught here so that a reporting failure does not stop
                    // the remaining checks.
                    FirebaseCrashlytics.getInstance().setCustomKey("SDK_VERSION", new String((byte[]) value));
                } catch (Exception e) {
                    Logger.log(3, "SDK Version could not be logged.");
                }
            }

            if (key == DeviceProperty.DEVICE_ID) {
                try {
                    // DEVICE_ID is the one property cast to int rather than read as a byte array.
                    FirebaseCrashlytics.getInstance().setCustomKey("DEVICE_ID", (int) value);
                } catch (Exception e) {
                    Logger.log(3, "Device ID could not be logged.");
                }
            }

            // Only the SYSTEM client reporting UNSUPPORTED_HOST_DEVICE sends the user to the
            // blocked device screen, opened from the current top activity.
            if (clientType.name().equals(ClientType.SYSTEM.name()) && key.name().equals(DeviceProperty.UNSUPPORTED_HOST_DEVICE.name())) {
                AppFlowController.INSTANCE.startActivityOfClass(AppUtils.getTopActivity(), BlockedDeviceActivity.class);
            }
        } catch (Exception e) {
            Logger.logWithException(3, "on information available failed.", e);
        }
    }

    @Override
    public final void onLoginBegin(ProductType productType, List<String> messages) {
    }

    @Override
    public final void onTransactionBegin(ProductType productType, String endTimestamp, ConfirmationType transactionType) {

    }

    @Override
    public final void onPinRequiredEnd(ProductType productType, AstStatus astStatus, int credentialId) {

    }

    @Override
    public final void onSetPropertyEnd(ProductType productType, AstStatus astStatus, int credentialId, int dataId) {
    }


    @Override
    public final void onReport(ProductType productType, int credentialId) {
    }

    @Override
    public final void onTransactionBlockBegin(ProductType productType, int credentialId) {

    }

    /**
     * Server and device connection changes are not tracked by this handler.
     */
    @Override
    public final void onServerConnection(ProductType productType, ConnectionState connectionState) {

    }

    @Override
    public final void onDeviceConnection(ProductType productType, ConnectionState connectionState) {

    }

    @Override
    public final void onTransportPinBegin(SmartCardStatus smartCardStatus) {

    }

    @Override
    public final void onCertificateDataAvailable(ProductType productType, byte[] bytes) {

    }

    @Override
    public final void onDisplayMessage(ProductType productType, String endTimestamp, Severity deviceMessageSeverity) {

    }

    @Override
    public final void onPinRequiredBegin(ProductType productType, PinEvent event) {

    }

    /**
     * Alerts from the SDK produce no dialog through this handler.
     */
    @Override
    public final void onAlert(ProductType productType, int credentialId, int maximumPinLength) {

    }

    /**
     * Blocked URLs are not reported to the user from this handler.
     */
    @Override
    public final void onUrlBlocked(String message, SecurityError securityError) {
    }
}
