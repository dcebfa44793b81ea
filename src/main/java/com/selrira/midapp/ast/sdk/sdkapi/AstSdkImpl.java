package com.selrira.midapp.ast.sdk.sdkapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Debug;
import android.webkit.WebView;
import android.widget.Toast;

import app.activation.AppLog;
import app.activation.AsyncOperationHost;
import app.activation.BtDeviceManager;
import app.activation.ByteUtils;
import app.activation.CallbackForwarder;
import app.activation.ComponentId;
import app.activation.ConfigReader2;
import app.activation.ConfigStorage;
import app.activation.DeviceBridge;
import app.activation.DeviceInformation;
import app.activation.HttpTransfer;
import app.activation.IdentityHandler;
import app.activation.InputValidator;
import app.activation.KeystoreCommands;
import app.activation.NativeLoader;
import app.activation.NetworkChangeReceiver;
import app.activation.PasswordCallbackDispatcher;
import app.activation.ProtocolData;
import app.activation.ReceiverRegistry;
import app.activation.ResultCode;
import app.activation.SdkCallbackRouter;
import app.activation.SdkCommandForwarder;
import app.activation.SdkException;
import app.activation.SdkProxy;
import app.activation.SdkUpdateHandler;
import app.activation.SecureString;
import app.activation.SignatureVerifier;
import app.activation.UpdateDispatcher;
import app.activation.UrlDownloader;
import app.activation.WebViewController;

import app.bridge.AppLogger;
import app.bridge.BrowserHost;
import app.bridge.KeystoreHandler;
import app.bridge.OfflineListener;
import app.bridge.OperationListener;
import app.bridge.ResponseCallback;
import app.bridge.ResultListener;
import app.bridge.ServerCallbacks;
import app.bridge.StateListener;
import app.bridge.WebViewListener;
import app.bridge.http.StatusProvider;
import app.bridge.info.Screen;
import app.bridge.model.AsnType;
import app.bridge.model.AstStatus;
import app.bridge.model.ConfigKey;
import app.bridge.model.CookieCleaningMode;
import app.bridge.model.DialogResult;
import app.bridge.model.OwnerType;
import app.bridge.model.ProductType;
import app.bridge.model.SecurityError;
import app.bridge.macro.AstMacroSdk;
import app.bridge.messaging.MessagingHandle;
import app.bridge.messaging.MessagingListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * AST SDK implementation.
 */

public class AstSdkImpl implements BrowserHost {

    /**
     * Static, so it refers only to the thread started by the most recently constructed instance.
     */
    public static SignatureCheckThread signatureCheckThread;

    /**
     * Thread running the native library signature check. If the check fails, the listener's fatal error
     * method is called. If the check itself throws, an alert is raised.
     */
    public class SignatureCheckThread extends Thread {
        /**
         * This is an inner (non-static) class because run() calls the enclosing instance's
         * alertWithDefaultOrigin, so it can only be created from an AstSdkImpl.
         */
        ServerCallbacks listener;

        /**
         * constructor.
         * @param listener the listener instance to be informed about fatal error
         */
        public SignatureCheckThread(ServerCallbacks listener) {
            this.listener = listener;
        }


        /**
         * Runs the signature verification of the native library.
         */
        @Override
        public void run() {
            try {
                if (SignatureVerifier.verify() == false) {
                    // A false result reaches the listener. An exception from the check instead
                    // goes to the native alert below, so the two outcomes reach different
                    // receivers.
                    listener.appExit(517);
                }
            } catch (Throwable t) {
                // Throwable is caught so that an Error from the verifier is also turned into an
                // alert. Otherwise it would reach the thread's uncaught-exception handler, which
                // on Android ends the process by default.
                AppLog.LOG.beginEntry(logTag).appendString("Native Library signature check failed!").appendThrowable(t).newline();
                alertWithDefaultOrigin(defaultDeviceType, SdkErrorCode.ERROR_NATIVE_LIBRARY_SIGNATURE_VERIFICATION.getCode());
            }
        }

    }


    /**
     * Used as the major alert code when no more specific origin applies.
     */
    private static final ComponentId errorOrigin = ComponentId.ROUTER;

    private static final String logTag = AppLog.tagOf(AstSdkImpl.class);
    /**
     * Same value as logTag, so trace and log entries differ only in their text.
     */
    private static final String traceTag = AppLog.tagOf(AstSdkImpl.class);

    /**
     * Device type used in callbacks and alerts when the caller supplies none, as in reportError
     * and doReactivation.
     */
    private static final ProductType defaultDeviceType = ProductType.VIRTUALDEVICE;
    /**
     * Guards the public SDK calls. Any nested monitor is taken after this one: threadChannels in
     * exit2 and getAstChannel2, and this in closeWebViews2 when called from exit2. Keep that order
     * when adding nested locking.
     */
    private final Object lock = new Object();
    private final SdkInterface nativeSdk = new SdkInterface();
    private LoggingDelegate sdkListener;
    private SdkCallbackHandler listenerRegistry;
    private BtDeviceManager btConnection;
    private SdkState state = SdkState.UNINITIALIZED;
    private NetworkChangeReceiver connectivityReceiver;

    /**
     * Keyed by Thread.getId() and guarded by its own monitor. This class only ever stores
     * HttpTransfer instances here, which the casts in exit2 and getAstChannel2 rely on.
     */
    private HashMap<Long, StatusProvider> threadChannels = new HashMap<Long, StatusProvider>();
    /**
     * Holds one controller per activity. The close methods change it under synchronized(this), not
     * under lock.
     */
    private HashMap<Activity, WebViewController> webViews = new HashMap<Activity, WebViewController>();
    private CallbackForwarder updateListener;

    private ConfigReader2 initParameters;
    private AsyncOperationHost macroSdk;
    /**
     * Kept after registerUpdate so that init2 can hand it to the native SDK once native init
     * succeeds. This class never clears it, so every later successful init registers it again.
     */
    private UpdateDispatcher updateRegistration;

    /**
     * Constructor.<br>
     * Create a new instance of the SDK with the given {@code context}.
     *
     * @param context  application context for this SDK instance
     * @param listener listener to be informed about operation in progress
     */
    public AstSdkImpl(Context context, ServerCallbacks listener) {
        // This returns before any other field is assigned, so sdkListener, initParameters,
        // macroSdk and listenerRegistry stay null. The failure reaches only the listener passed
        // here.
        if (NativeLoader.loaded == false) {
            AppLog.LOG.beginEntry(logTag).appendRaw(SdkErrorCode.ERROR_NATIVE_LIBRARY_NOT_EXIST.name());
            listener.onReport(defaultDeviceType, SdkErrorCode.ERROR_NATIVE_LIBRARY_NOT_EXIST.getCode());
            return;
        }

        setState(SdkState.UNINITIALIZED);
        // Every event reaches the host's listener through this one logging wrapper, which
        // AnonymousActivation redirects while it runs.
        LoggingDelegate delegate = new LoggingDelegate(listener);

        String packageName = context.getPackageName();
        // getLaunchIntentForPackage returns null when the package declares no launcher activity.
        // The host app must have one, or addFlags below throws NullPointerException.
        Intent entryIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // These literals equal Intent.FLAG_ACTIVITY_CLEAR_TOP and Intent.FLAG_ACTIVITY_NEW_TASK.
        // The entry intent reaches the native SDK with both flags set.
        int FLAG_ACTIVITY_CLEAR_TOP = 0x04000000;
        entryIntent.addFlags(FLAG_ACTIVITY_CLEAR_TOP);
        int FLAG_ACTIVITY_NEW_TASK = 0x10000000;
        entryIntent.addFlags(FLAG_ACTIVITY_NEW_TASK);

        // Must exist before createSdk, which receives its handler classes, and before
        // loadInitParameters2, which calls setCallback on it.
        listenerRegistry = new SdkCallbackHandler(delegate);
        Object[][] callbackList = listenerRegistry.getHandlerClasses();

        int errorCode = nativeSdk.createSdk(callbackList, context, context.getAssets(), entryIntent);

        // Must be created before loadInitParameters2, which calls setDeviceInfo on it, and before
        // registerUpdate, which calls setHostSession on it.
        this.macroSdk = new AsyncOperationHost(this, delegate);
        nativeSdk.setJavaWrapperCallbacks(SharedCookieManager.getPlugins());

        initNativeComponents();

        AppLog.LOG.beginEntry(logTag).appendRaw("<- create native sdk returned ").appendInt(errorCode).newline();

        AppLog.LOG.scanLogFiles(context);
        // Sets sdkListener, the ContextHolder context and initParameters. reportError, init2,
        // openWebView and exit2 all depend on these.
        loadInitParameters2(context, delegate);
        // Uses Toast, so the constructor must run on a thread that has a Looper, such as the main
        // thread.
        showDevelopmentWarning(context);

        // The signature check runs in parallel with the rest of this constructor and with whatever
        // the caller does next. The listener can therefore receive appExit from that thread
        // at any later moment. Each new instance overwrites the static field.
        signatureCheckThread = new SignatureCheckThread(listener);
        signatureCheckThread.start();

        // Debug.waitingForDebugger() is true only while the process is paused waiting for a
        // debugger to attach, and it returns false once one is attached. The constructor does not
        // return after appExit, so the emulator check below still runs and both codes can be
        // reported.
        final boolean connectedToDebugger = Debug.waitingForDebugger();
        if (connectedToDebugger) {
            final int errorCodeDebugger = 15;
            AppLog.LOG.beginEntry(logTag).appendString("finish (15)").newline();
            listener.appExit(errorCodeDebugger);
        }

        // Emulator system images usually report a build fingerprint starting with "generic". A
        // match reports 116 through appExit, and construction then carries on normally.
        if (Build.FINGERPRINT.startsWith("generic")) {
            final int errorCodeEmulator = 116;
            AppLog.LOG.beginEntry(logTag).appendString("finish (116)").newline();
            listener.appExit(errorCodeEmulator);
        }


    }

    private WebView createWebView(Activity activity, String url, List<String> whitelist, String genericErrorPage, WebViewListener authenticationWebViewFactory) throws SdkStatusException {
        // On reuse only the new url is loaded. The whitelist, error page and listener from the
        // first call for this activity stay in effect. A null url is passed on unchanged here,
        // whereas the creation path skips loading.
        if (webViews.get(activity) != null) {
            AppLog.LOG.beginEntry(logTag).appendString("reuse existing WebView").newline();
            webViews.get(activity).loadUrlWithLocale(url, getInformation().getSettings().getAlias());
            return webViews.get(activity).getWebView();
        }
        // A null whitelist becomes an empty set.
        HashSet<String> whitelistSet = whitelist != null ? new HashSet<String>(whitelist) : new HashSet<String>();
        try {
            WebViewController webViewImpl = new WebViewController(activity, whitelistSet, sdkListener, authenticationWebViewFactory);
            webViewImpl.notifyUrl(genericErrorPage);
            if (url != null) {
                // The controller already exists at this point. On a malformed URL it is discarded
                // without entering webViews. For example, "example.org" with no scheme throws
                // MalformedURLException, which maps to ERROR_INVALID_URL_FORMAT.
                new URL(url); // Check URL format - can throw java.net.MalformedURLException
                webViewImpl.loadUrlWithLocale(url, getInformation().getSettings().getAlias());
            }
            // The controller is stored only after the URL check passes. A failed call therefore
            // leaves no entry, and the next call builds a new controller.
            webViews.put(activity, webViewImpl);
            return webViewImpl.getWebView();
        } catch (UnrecoverableKeyException e) {
            // Each failure maps to its own result code under errorOrigin. openWebView still
            // reports all of them to the listener as WEBVIEW_INITIALIZE_FAILED.
            throw new SdkStatusException(errorOrigin, ResultCode.ERROR_MID_VIEW_UNRECOVERABLE_EXCEPTION.getCode());
        } catch (KeyManagementException e) {
            throw new SdkStatusException(errorOrigin, ResultCode.ERROR_MID_VIEW_KEY_MANAGEMENT_EXCEPTION.getCode());
        } catch (KeyStoreException e) {
            throw new SdkStatusException(errorOrigin, ResultCode.ERROR_MID_VIEW_KEY_STORE_EXCEPTION.getCode());
        } catch (NoSuchAlgorithmException e) {
            throw new SdkStatusException(errorOrigin, ResultCode.ERROR_MID_VIEW_NO_SUCH_ALGORITHM_EXCEPTION.getCode());
        } catch (IllegalArgumentException e) {
            throw new SdkStatusException(errorOrigin, ResultCode.ERROR_MID_VIEW_ILLEGAL_ARGUMENT_EXCEPTION.getCode());
        } catch (ClassNotFoundException e) {
            throw new SdkStatusException(errorOrigin, ResultCode.ERROR_MID_VIEW_CLASS_NOT_FOUND_EXCEPTION.getCode());
        } catch (IllegalAccessException e) {
            throw new SdkStatusException(errorOrigin, ResultCode.ERROR_MID_VIEW_ILLEGAL_ACCESS_EXCEPTION.getCode());
        } catch (MalformedURLException e) {
            throw new SdkStatusException(errorOrigin, ResultCode.ERROR_INVALID_URL_FORMAT.getCode());
        }
    }

    private void alertWithDefaultOrigin(ProductType deviceType, int code) {
        alertFromOrigin(deviceType, errorOrigin, code);
    }

    /**
     * major and minor go to the native alert unchanged. alertFromOrigin passes the origin's code
     * as major, while getHardenedDownload and the property commands pass an exception's statusCode
     * directly.
     */
    private void alertDevice(ProductType productType, int major, int minor) {
        nativeSdk.doAlert(productType.getCode(), major, minor);
    }

    private void alertFromOrigin(ProductType deviceType, ComponentId origin, int code) {
        alertDevice(deviceType, origin.getCode(), code);
    }

    private void setState(SdkState newState) {
        state = newState;
    }

    /**
     * Always reports under defaultDeviceType, whichever device the failing call was about.
     */
    private void reportError(int code) {
        sdkListener.onReport(defaultDeviceType, code);
    }

    /**
     * Called only from the constructor, after createSdk and setJavaWrapperCallbacks.
     */
    private void initNativeComponents() {
        SharedCookieManager.clearSharedCookiesIfNeeded();
        SdkCallbackHandler.dispatchPendingEvents();
        SdkInterface.initialize();
        DeviceBridge.startSession();
        PasswordCallbackDispatcher.dispatchResult();
        UpdateDispatcher.dispatchCallbacks();
        SdkProxy.initialize();
        SdkCallbackRouter.dispatchEnd();
    }

    /**
     * Open a WebView in this SDK with the given {@code url} and no WebView listener.
     */
    public WebView openWebView2(Activity activity, String url) {
        AppLog.LOG.beginEntry(traceTag).appendString("openWebView(").appendRaw(url).appendString(" )").newline();
        // openWebView writes the same trace line again, so a call through here logs it twice.
        return openWebView(activity, url, null);
    }

    /**
     * Open a WebView in this SDK with the given {@code url}.<br>
     * <br>
     * An existing WebView of the same activity is reused.
     *
     * @param url                        address to load
     * @param authenticationWebViewFactory factory for generating WebViews
     * @return WebView created for this SDK
     */
    @Override
    public WebView openWebView(Activity activity, String url, WebViewListener authenticationWebViewFactory) {
        AppLog.LOG.beginEntry(traceTag).appendString("openWebView(").appendRaw(url).appendString(" )").newline();
        // The activity is the key into webViews and later receives runOnUiThread from the close
        // methods, so null is rejected up front.
        if (activity == null) {
            throw new NullPointerException("Activity parameter must not be null.");
        }
        List<String> whitelist;
        String genericErrorPage;
        try {
            whitelist = initParameters.getWhitelist();
            genericErrorPage = initParameters.getWebViewErrorPage();
            // Fallback text used when the configuration provides no error page.
            if (genericErrorPage == null) {
                genericErrorPage = "Error - The requested page could not be opened";
            }
        } catch (SdkStatusException e) {
            AppLog.LOG.beginEntry(logTag).appendThrowable(e).newline();
            // A configuration error is reported with its own sub code, and no WebView is created.
            reportError(e.subCode);
            return null;
        }
        try {
            return createWebView(activity, url, whitelist, genericErrorPage, authenticationWebViewFactory);
        } catch (SdkStatusException e) {
            AppLog.LOG.beginEntry(logTag).appendEnum(SdkErrorCode.WEBVIEW_INITIALIZE_FAILED).appendString("\n").appendThrowable(e).newline();
            // The specific code from createWebView appears only in the log. The listener receives
            // WEBVIEW_INITIALIZE_FAILED instead.
            reportError(SdkErrorCode.WEBVIEW_INITIALIZE_FAILED.code);
            return null;
        }
    }

    /**
     * Register KeystorageCallback to AST SDK.
     *
     * @param callback the keystorage callback
     * @return the KeystorageHandler handler
     */
    public KeystoreHandler registerKeystorage2(ResultListener callback) {
        // Each call registers a new dispatcher with the native SDK and returns a new handler. No
        // earlier registration is kept in this class.
        synchronized (lock) {
            AppLog.LOG.beginEntry(traceTag).appendString("-> registerKeystorage()").newline();
            PasswordCallbackDispatcher delegator = new PasswordCallbackDispatcher(callback);
            nativeSdk.registerKeystorage(delegator.getNativeSignatures());
            AppLog.LOG.beginEntry(traceTag).appendString("<- registerKeystorage()").newline();
            return new KeystoreCommands(this, callback, sdkListener);
        }
    }

    /**
     * Register offline callback interface to AST SDK.
     *
     * @param callback callback functions for offline mode
     */
    @Override
    public ResponseCallback registerOfflineFunctions(OfflineListener callback) {
        synchronized (lock) {
            AppLog.LOG.beginEntry(traceTag).appendString("-> doRegisterOfflineFunctions()").newline();
            DeviceBridge delegator = new DeviceBridge(callback);
            Object[][] callbackList = delegator.getCallbackClasses();

            nativeSdk.doRegisterOfflineFunctions(callbackList);
            AppLog.LOG.beginEntry(traceTag).appendString("<- doRegisterOfflineFunctions()").newline();
            return new SdkCommandForwarder(this, callback, sdkListener);
        }
    }

    /**
     * Register update interface to AST SDK.<br>
     * <br>
     * If the SDK is not yet initialized, the registration is passed to the native SDK during init.
     *
     * @param callback callback functions for update
     */
    @Override
    public StateListener registerUpdate(OperationListener callback) {
        synchronized (lock) {
            AppLog.LOG.beginEntry(traceTag).appendString("-> registerUpdate()").newline();
            // Replaces any earlier update listener, and the latest registration is the one init2
            // passes on.
            this.updateListener = new CallbackForwarder(callback);
            this.updateRegistration = new UpdateDispatcher(updateListener);
            this.macroSdk.setHostSession(updateListener);
            // Before init the registration is only cached here. init2 delivers it after the native
            // init reports OK.
            if (state.is(SdkState.INITIALIZED)) {
                nativeSdk.registerUpdate(updateRegistration.getCallbackClasses(), SdkUpdateHandler.newViewIntent());
            } else {
                AppLog.LOG.beginEntry(traceTag).appendString(" - registerUpdate skipped because not yet initialized").newline();
            }
            AppLog.LOG.beginEntry(traceTag).appendString("<- registerUpdate()").newline();
            return new SdkUpdateHandler(this, callback, sdkListener);
        }
    }

    /**
     * Initiates the AST SDK and clear the cookies.
     *
     * @param userId  Specification of the user ID
     * @param rawData Protocol data
     * @param version Application version
     * @return AST SDK Init Result
     */
    @Override
    public AstStatus init(String userId, byte[] rawData, String version) {
        return init2(userId, rawData, version, CookieCleaningMode.WITH_COOKIE_CLEANING);
    }


    /**
     * Initiates the AST SDK and clear the cookies optionally.
     *
     * @param userId              Specification of the user ID
     * @param rawData             Protocol data
     * @param version             Application version
     * @param cookieCleaningMode  WITH_COOKIE_CLEANING clears the cookies before initialization
     * @return AST SDK Init Result
     */
    public AstStatus init2(String userId, byte[] rawData, String version, CookieCleaningMode cookieCleaningMode) {
        synchronized (lock) {
            AppLog.LOG.beginEntry(traceTag).appendString("-> init(").appendRaw(userId).appendString(", ").appendRaw(ByteUtils.toHexString(rawData))
                    .appendString(", ").appendRaw(version).appendString(")").newline();

            if (NativeLoader.loaded == false) {
                AppLog.LOG.beginEntry(logTag).appendRaw(SdkErrorCode.ERROR_NATIVE_LIBRARY_NOT_EXIST.name());
                reportError(SdkErrorCode.ERROR_NATIVE_LIBRARY_NOT_EXIST.getCode());
                AppLog.LOG.beginEntry(traceTag).appendString("<- init(INTERNAL_ERROR)").newline();
                return AstStatus.INTERNAL_ERROR;
            }

            // Cookies are cleared before the permission and device checks, so they are gone even
            // when init then returns an error status.
            if (CookieCleaningMode.WITH_COOKIE_CLEANING.equals(cookieCleaningMode)) {
                HttpTransfer.clearCookies();
            }

            // The checks run in this order, and the first non-OK status is returned as is. The
            // native init has not been called yet at that point.
            AstStatus phonePermissionCheck = initParameters.checkPhonePermission();
            if (phonePermissionCheck != AstStatus.OK) {
                AppLog.LOG.beginEntry(traceTag).appendString("<- init(").appendEnum(phonePermissionCheck).appendString(")").newline();
                return phonePermissionCheck;
            }
            AstStatus timeCheck = initParameters.isHostDeviceAllowed2();
            if (timeCheck != AstStatus.OK) {
                AppLog.LOG.beginEntry(traceTag).appendString("<- init(").appendEnum(timeCheck).appendString(")").newline();
                return timeCheck;
            }

            // User id, config and version are recorded in DeviceInformation only after the native
            // init reports OK.
            AstStatus initResult = AstStatus.fromCode(nativeSdk.init(userId, rawData, version));
            if (initResult != AstStatus.OK) {
                AppLog.LOG.beginEntry(traceTag).appendString("<- init(").appendEnum(initResult).appendString(")").newline();
                return initResult;
            }
            DeviceInformation.INSTANCE.getSettings().setAlias(userId);
            DeviceInformation.INSTANCE.getSettings().setPayload(ProtocolData.parse(rawData));
            DeviceInformation.INSTANCE.getSettings().setName(version);
            // The state becomes INITIALIZED before the device setup below. An INVALID_PARAMETER
            // return from that setup therefore leaves the state INITIALIZED and skips the update
            // registration and the connectivity receiver.
            setState(SdkState.INITIALIZED);

            try {
                // Any certificate policy other than SOFTWARE creates a BtDeviceManager and hands
                // its classes to the native SDK.
                if (initParameters.getCertificatePolicy() != ConfigReader2.CertificatePolicy.SOFTWARE) {
                    btConnection = new BtDeviceManager(initParameters);
                    SdkProxy window = new SdkProxy(btConnection);
                    Object[][] keystore = window.listClasses();
                    nativeSdk.setBtDevice(keystore);
                }
            } catch (SdkStatusException e) {
                // The listener gets the configuration sub code, while the caller gets
                // INVALID_PARAMETER.
                sdkListener.onReport(defaultDeviceType, e.subCode);
                AppLog.LOG.beginEntry(traceTag).appendString("<- init(INVALID_PARAMETER)").newline();
                return AstStatus.INVALID_PARAMETER;
            }

            // Delivers a registration that was made before init; see registerUpdate.
            if (this.updateRegistration != null) {
                AppLog.LOG.beginEntry(traceTag).appendString("registerUpdate called for cached UpdateListenerInterface").newline();
                nativeSdk.registerUpdate(updateRegistration.getCallbackClasses(), SdkUpdateHandler.newViewIntent());
            }
            // Registered with the context stored by loadInitParameters2. exit2 unregisters it and
            // resets the field to null.
            connectivityReceiver = new NetworkChangeReceiver();
            IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            ContextHolder.INSTANCE.getContext().registerReceiver(connectivityReceiver, filter);
            AppLog.LOG.beginEntry(traceTag).appendString("<- init(").appendEnum(initResult).appendString(")").newline();
            return initResult;
        }
    }

    /**
     * Register messaging interface to AST SDK.
     *
     * @param messagingInterface {@link app.bridge.messaging.MessagingListener}
     * @return MessagingHandle
     */
    public MessagingHandle registerMessaging(MessagingListener messagingInterface) {
        synchronized (lock) {
            AppLog.LOG.beginEntry(traceTag).appendString("-> doRegisterMessaging()").newline();
            SdkCallbackRouter callbackMessaging = new SdkCallbackRouter(messagingInterface);
            Object[][] parameters = callbackMessaging.getParameters();
            nativeSdk.doRegisterMessaging(parameters);
            AppLog.LOG.beginEntry(traceTag).appendString("<- doRegisterMessaging()").newline();
            return new IdentityHandler(this, messagingInterface, sdkListener);
        }
    }

    /**
     * Open HTTPS-connection and get the InputStream from the given {@code url} to download.
     *
     * @param url location to download
     * @return InputStream or null
     */
    @Override
    public InputStream getHardenedDownload(URL url) {

        // A null url is reported as PARAM_URL_IS_NULL and yields null. This method does not take
        // lock.
        if (url == null || url.toExternalForm() == null) {
            AppLog.LOG.beginEntry(traceTag).appendString("getHardenedDownload(null)").newline();
            sdkListener.onReport(defaultDeviceType, SdkErrorCode.PARAM_URL_IS_NULL.code);
            return null;
        }

        AppLog.LOG.beginEntry(traceTag).appendString("getHardenedDownload(").appendRaw(url.toExternalForm()).appendString(" )").newline();
        try {
            // The whitelist is read from the listener's config on every call. A value that is not
            // a List ends in the ClassCastException branch.
            List<String> whitelist = (List<String>) sdkListener.getAppConfigParameter(ConfigKey.WHITELIST);
            UrlDownloader downloader = new UrlDownloader(whitelist);
            return downloader.download(url);
        } catch (SdkStatusException e) {
            // Blocked and untrusted URLs reach the listener as URL results. Any other status goes
            // to the native alert with its own status and sub code.
            if (e.subCode == ResultCode.DOWNLOADER_URL_BLOCKED.getCode()) {
                sdkListener.onUrlBlocked(url.toExternalForm(), SecurityError.WHITE_LIST_ERROR);
            } else if (e.subCode == ResultCode.DOWNLOADER_SSL_UNTRUSTED.getCode()) {
                sdkListener.onUrlBlocked(url.toExternalForm(), SecurityError.CERTIFICATE_ERROR);
            } else {
                AppLog.LOG.beginEntry(logTag).appendString("Unexpected Kobexception - ").appendThrowable(e).newline();
                alertDevice(defaultDeviceType, e.statusCode, e.subCode);
            }
        } catch (ClassCastException e) {
            AppLog.LOG.beginEntry(logTag).appendString("Invalid WhiteList type in AstDownloader - ").appendThrowable(e).newline();
            sdkListener.onReport(defaultDeviceType, SdkErrorCode.PARAM_INVALID_WHITELIST_TYPE.code);
        } catch (Throwable e) {
            // Every other failure, including Errors, becomes an alert from WEBVIEW_MODEL. All
            // failure paths end with a null return.
            AppLog.LOG.beginEntry(logTag).appendString("Unhandled AstDownloader Exception - ").appendThrowable(e).newline();
            alertFromOrigin(defaultDeviceType, ComponentId.WEBVIEW_MODEL, ResultCode.DOWNLOADER_UNHANDLED_EXCEPTION.getCode());
        }
        return null;
    }

    /**
     * Suspend this SDK instance.
     */
    @Override
    public void suspend() {
        synchronized (lock) {
            AppLog.LOG.beginEntry(traceTag).appendString("-> suspend()").newline();
            nativeSdk.suspend();
            AppLog.LOG.beginEntry(traceTag).appendString("<- suspend()").newline();
        }
    }

    /**
     * Shut down the SDK along with all WebView sessions.
     *
     * @param flags exit flags passed to the native SDK
     */
    @Override
    public void exit(int flags) {
        exit2(flags, CookieCleaningMode.WITH_COOKIE_CLEANING);
    }

    /**
     * Shut down the SDK along with all WebView sessions.
     *
     * @param flags              exit flags passed to the native SDK
     * @param cookieCleaningMode WITH_COOKIE_CLEANING clears the cookies after exit
     */
    public void exit2(int flags, CookieCleaningMode cookieCleaningMode) {
        // Teardown runs in this order: receivers, settings, native exit, state, open HTTP
        // channels, WebViews, then cookies. getAstChannel2 takes the same lock and returns null
        // once the state is UNINITIALIZED, so no new channel can appear after this point.
        synchronized (lock) {
            AppLog.LOG.beginEntry(traceTag).appendString("-> exit()").newline();
            // The field is null when init2 never completed or exit already ran. unregisterReceiver
            // throws IllegalArgumentException for a receiver that is not registered.
            if (connectivityReceiver != null) {
                ContextHolder.INSTANCE.getContext().unregisterReceiver(connectivityReceiver);
                connectivityReceiver = null;
            } else {
                AppLog.LOG.beginEntry(traceTag).appendString("ConnectionChangeListener not created").newline();
            }
            DeviceInformation.INSTANCE.getSettings().reset();
            ReceiverRegistry.INSTANCE.unregisterAllReceivers();
            nativeSdk.exit(flags);
            setState(SdkState.UNINITIALIZED);
            // Taken inside lock, matching the order in getAstChannel2.
            synchronized (threadChannels) {
                for (StatusProvider channel : threadChannels.values()) {
                    ((HttpTransfer)channel).abort();
                }
                threadChannels.clear();
            }
            // Runs with lock held and takes this inside it. The WebView clean-up itself happens
            // later on each activity's UI thread.
            closeWebViews2();
            if (CookieCleaningMode.WITH_COOKIE_CLEANING.equals(cookieCleaningMode)) {
                HttpTransfer.clearCookies();
            }
            AppLog.LOG.beginEntry(traceTag).appendString("<- exit()").newline();
        }
    }

    /**
     * Closes one WebView.
     */
    @Override
    public void closeWebView(final Activity activity) {
        AppLog.LOG.beginEntry(traceTag).appendString("closeWebView(Activity)").newline();
        // Uses this, not lock, as the monitor for webViews.
        synchronized (this) {
            if (webViews.get(activity) == null) {
                webViews.remove(activity);
                return;
            }
            // The controller is looked up and removed only when the runnable runs on the UI
            // thread. Until then the entry stays in webViews, and a createWebView call in between
            // reuses it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebViewController myWebView;
                    synchronized (AstSdkImpl.this) {
                        myWebView = webViews.get(activity);
                    }
                    // The entry may already be gone after exit or an earlier close.
                    if (myWebView == null) {
                        return;
                    }
                    // Loading about:blank replaces the current page before the cache is cleared
                    // and the controller is dropped.
                    myWebView.loadUrl("about:blank");
                    myWebView.clearCache();
                    synchronized (AstSdkImpl.this) {
                        webViews.remove(activity);
                    }
                }
            });
        }
    }

    /**
     * Show a warning for library development disclaimer.
     *
     * @param context application context
     */
    public void showDevelopmentWarning(Context context) {
        // Any value other than 1 shows the warning toast, and the value is logged in every case.
        int nativeVersion = nativeSdk.nb_15();
        AppLog.LOG.beginEntry(logTag).appendString("Native library ").appendInt(nativeVersion).newline();
        if (nativeVersion != 1) {
            Toast.makeText(context, "Development native libraries\nDo not release!", Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Load properties and get settings about the configuration.
     *
     * @param context  application context
     * @param listener the {@link LoggingDelegate} around the host's {@link ServerCallbacks}
     */
    public void loadInitParameters2(Context context, LoggingDelegate listener) {
        synchronized (lock) {
            AppLog.LOG.beginEntry(traceTag).appendString("-> loadInitParameters()").newline();
            // The context is set before the null check, so it is replaced even when this call then
            // throws.
            ContextHolder.INSTANCE.setContext(context);

            if (listener == null) {
                throw new NullPointerException("AstSdkListener is null");
            }
            // Replaces the listener both here and in listenerRegistry, and initParameters is then
            // rebuilt from the new listener.
            this.sdkListener = listener;
            this.listenerRegistry.setCallback(listener);

            macroSdk.setDeviceInfo(sdkListener);

            initParameters = new ConfigReader2(sdkListener);
            AppLog.LOG.beginEntry(traceTag).appendString("<- loadInitParameters()").newline();
        }
    }

    /**
     * Register app logging and reset the native logging.
     *
     * @param logging {@link AppLogger} implementation
     */
    @Override
    public void registerAppLogging(AppLogger logging) {
        synchronized (lock) {
            AppLog.LOG.beginEntry(traceTag).appendString("-> registerAppLogging()").newline();
            // The native logging is reset only after the new logger is set.
            listenerRegistry.setListener(logging);
            nativeSdk.resetLogging();
            AppLog.LOG.beginEntry(traceTag).appendString("<- registerAppLogging()").newline();
        }
    }

    /**
     * Request a PIN change.
     *
     * @param deviceType the current product type such as {@link ProductType}
     */

    @Override
    public void doPinChangeRequest(ProductType deviceType) {
        synchronized (lock) {
            AppLog.LOG.beginEntry(traceTag).appendString("-> doPinChangeRequest(").appendEnum(deviceType).appendString(")").newline();
            try {
                InputValidator.validate(deviceType);
                nativeSdk.doPinChangeRequest(deviceType.getCode());
            } catch (SdkException e) {
                sdkListener.onPinChangeBegin(deviceType, e.getStatus());
                sdkListener.onReport(deviceType, e.getError().code);
            }
            AppLog.LOG.beginEntry(traceTag).appendString("<- doPinChangeRequest()").newline();
        }
    }

    /**
     * @param deviceType     the current product type such as {@link ProductType}
     * @param resultDialogue result of dialog by the user
     * @param authCode       the selected authentication method
     */
    @Override
    public void doTransaction(ProductType deviceType, DialogResult resultDialogue, String authCode) {
        synchronized (lock) {
            AppLog.LOG.beginEntry(traceTag).appendString("-> doTransaction(").appendEnum(resultDialogue).appendString(")").newline();
            try {
                InputValidator.validate(deviceType);
                InputValidator.validate(resultDialogue);
                nativeSdk.doTransaction(deviceType.getCode(), resultDialogue.getCode(), authCode);
            } catch (SdkException e) {
                sdkListener.onTransactionEnd(deviceType, e.getStatus());
                sdkListener.onReport(deviceType, e.getError().code);
            }
            AppLog.LOG.beginEntry(traceTag).appendString("<- doTransaction()").newline();
        }
    }


    /**
     * Change the existing PIN code.
     *
     * @param deviceType     the current product type such as {@link ProductType}
     * @param resultDialogue result of dialog by the user
     * @param currentPin     the current PIN of device
     * @param newPin         the secure value to verify
     * @see #doPinChange(ProductType, DialogResult, char[], char[])
     */
    public void changePinFromStrings(ProductType deviceType, DialogResult resultDialogue, String currentPin, String newPin) {
        // Delegates to doPinChange, which wraps the arrays and wipes them after the native call.
        char[] current = SecureString.toCharArray(currentPin);
        char[] next = SecureString.toCharArray(newPin);
        doPinChange(deviceType, resultDialogue, current, next);
    }

    /**
     * Authenticates a user by PIN.
     *
     * @param deviceType the current product type such as {@link ProductType}
     * @param resultDialogue     result of dialog by the user
     * @param currentPin the current PIN of device
     * @see #requirePinFromString(ProductType, DialogResult, String)
     */
    @Override
    public void doPinRequired(ProductType deviceType, DialogResult resultDialogue, char[] currentPin) {
        synchronized (lock) {
            AppLog.LOG.beginEntry(traceTag).appendString("-> doPinRequired(").appendEnum(resultDialogue).appendString(")").newline();
            // The PIN is wrapped before validation so the finally block wipes it on every path,
            // including failed validation and a native exception.
            SecureString current = new SecureString(currentPin);
            try {
                InputValidator.validate(deviceType);
                InputValidator.validate(resultDialogue);
                nativeSdk.doPinRequired(deviceType.getCode(), resultDialogue.getCode(), current.toUtf8Bytes());
            } catch (SdkException e) {
                // 0 fills the progress argument because no native result exists.
                sdkListener.onPinRequiredEnd(deviceType, e.getStatus(), 0);
                sdkListener.onReport(deviceType, e.getError().code);
            } catch (SdkStatusException e) {
                alertWithDefaultOrigin(deviceType, e.subCode);
            } finally {
                SecureString.wipe(current);
            }
            AppLog.LOG.beginEntry(traceTag).appendString("<- doPinRequired()").newline();
        }
    }


    /**
     * Change the existing PIN code.
     *
     * @param deviceType     the current product type such as {@link ProductType}
     * @param resultDialogue result of dialog by the user
     * @param currentPin     the entered PIN code
     * @param newPin         the new PIN code to verify
     */
    @Override
    public void doPinChange(ProductType deviceType, DialogResult resultDialogue, char[] currentPin, char[] newPin) {
        synchronized (lock) {
            AppLog.LOG.beginEntry(traceTag).appendString("-> doPinChange(").appendEnum(resultDialogue).appendString(")").newline();
            SecureString current = new SecureString(currentPin);
            SecureString nextPin = new SecureString(newPin);
            try {
                InputValidator.validate(deviceType);
                InputValidator.validate(resultDialogue);
                nativeSdk.doPinChange(deviceType.getCode(), resultDialogue.getCode(), current.toUtf8Bytes(), nextPin.toUtf8Bytes());
            } catch (SdkException e) {
                sdkListener.onPinChangeEnd(deviceType, e.getStatus(), 0);
                sdkListener.onReport(deviceType, e.getError().code);
            } catch (SdkStatusException e) {
                alertWithDefaultOrigin(deviceType, e.subCode);
            } finally {
                SecureString.wipe(current);
                SecureString.wipe(nextPin);
            }
            AppLog.LOG.beginEntry(traceTag).appendString("<- doPinChange()").newline();
        }
    }

    /**
     * Requests a property.
     *
     * @param deviceType   the current product type such as {@link ProductType}
     * @param content      the property to read
     * @param contentType  the owner type of the property
     */
    @Override
    public void doGetProperty(ProductType deviceType, String content, OwnerType contentType) {
        synchronized (lock) {
            AppLog.LOG.beginEntry(traceTag).appendString("-> doGetProperty()").newline();
            try {
                InputValidator.validate(deviceType);
                InputValidator.validate(contentType);
                InputValidator.validateString(content);
                // The property name is parsed into the numeric id the native call takes. A failure
                // here takes one of the catch branches without calling the native SDK.
                int property = InputValidator.parseProperty(content);
                nativeSdk.doGetProperty(deviceType.getCode(), property, contentType.getCode());
            } catch (SdkException e) {
                // null and 0 fill the value fields, since no property was read.
                sdkListener.onGetPropertyEnd(deviceType, e.getStatus(), null, null, 0, 0);
                sdkListener.onReport(deviceType, e.getError().code);
            } catch (SdkStatusException e) {
                alertDevice(deviceType, e.statusCode, e.subCode);
            }
            AppLog.LOG.beginEntry(traceTag).appendString("<- doGetProperty()").newline();
        }
    }

    /**
     * Authenticates against the registered issuer with the given {@code pin}.
     *
     * @param deviceType     the current product type such as {@link ProductType}
     * @param password the secure value to verify
     * @param challengeSt a challenge
     */
    public void loginFromString(ProductType deviceType, String password, String challengeSt) {
        // Delegates to doLogin, which wraps and wipes the array.
        char[] secret = SecureString.toCharArray(password);
        doLogin(deviceType, secret, challengeSt);
    }

    /**
     * Activates with the given {@code pin} the registered issuer with the {@code activationCode} provided by the user.
     *
     * @param deviceType     the current product type such as {@link ProductType}
     * @param pin            the PIN code for a new activation
     * @param activationCode the activation code
     * @param activationPin  the activation PIN
     */
    public void activateFromStrings(ProductType deviceType, String pin, String activationCode, String activationPin) {
        // pin becomes the PIN and activationPin the activation PIN of doActivation. activationCode
        // is passed unchanged.
        char[] secret = SecureString.toCharArray(pin);
        char[] verified = SecureString.toCharArray(activationPin);
        doActivation(deviceType, secret, activationCode, verified);
    }

    /**
     * Set a new property.
     *
     * @param deviceType       the current product type such as {@link ProductType}
     * @param content          the property to set
     * @param newPropertyValue the new value of the property
     * @param contentType      the ASN type of the value
     * @param ownerType        the owner type of the property
     * @param offsetIndex      Offset index of service commands
     * @param precedingIndex   Preceding index of service command
     */
    @Override
    public void doSetProperty(ProductType deviceType, String content, byte[] newPropertyValue, AsnType contentType, OwnerType ownerType, int offsetIndex, int precedingIndex) {
        synchronized (lock) {
            AppLog.LOG.beginEntry(traceTag).appendString("-> doSetProperty()").newline();
            try {
                InputValidator.validate(deviceType);
                InputValidator.validate(contentType);
                InputValidator.validate(ownerType);
                InputValidator.validateString(content);
                int property = InputValidator.parseProperty(content);
                nativeSdk.doSetProperty(deviceType.getCode(), property, newPropertyValue, contentType.getCode(), ownerType.getCode(), offsetIndex, precedingIndex);
            } catch (SdkException e) {
                // -1 marks both indexes in the error report.
                sdkListener.onSetPropertyEnd(deviceType, e.getStatus(), -1, -1);
                sdkListener.onReport(deviceType, e.getError().code);
            } catch (SdkStatusException e) {
                alertDevice(deviceType, e.statusCode, e.subCode);
            }
            AppLog.LOG.beginEntry(traceTag).appendString("<- doSetProperty()").newline();
        }
    }

    /**
     * Authenticates against the registered issuer with the given {@code pin}.
     *
     * @param deviceType the current product type such as {@link ProductType}
     * @param pin        the PIN of the given type
     * @param challenge  a challenge
     */

    @Override
    public void doLogin(ProductType deviceType, char[] pin, String challenge) {
        synchronized (lock) {
            AppLog.LOG.beginEntry(traceTag).appendString("-> doLogin(").appendEnum(deviceType).appendString(")").newline();
            SecureString secret = new SecureString(pin);
            try {
                InputValidator.validate(deviceType);
                nativeSdk.doLogin(deviceType.getCode(), secret.toUtf8Bytes(), challenge);
            } catch (SdkException e) {
                sdkListener.onLoginEnd(deviceType, e.getStatus(), null, null, 0, 0);
                sdkListener.onReport(deviceType, e.getError().code);
            } catch (SdkStatusException e) {
                alertWithDefaultOrigin(deviceType, e.subCode);
            } finally {
                SecureString.wipe(secret);
            }
            AppLog.LOG.beginEntry(traceTag).appendString("<- doLogin()").newline();
        }
    }

    /**
     * Activates with the given {@code pin} the registered issuer with the {@code activationCode} provided by the user.
     *
     * @param deviceType     the current product type such as {@link ProductType}
     * @param pin            the PIN code for a new activation
     * @param activationCode the activation code
     * @param activationPin  the activation PIN
     */
    @Override
    public void doActivation(ProductType deviceType, char[] pin, String activationCode, char[] activationPin) {
        synchronized (lock) {
            AppLog.LOG.beginEntry(traceTag).appendString("-> doActivation(").appendString(")").newline();
            SecureString secret = new SecureString(pin);
            SecureString secAcPin = new SecureString(activationPin);
            try {
                InputValidator.validate(deviceType);
                // Only the activation PIN is validated. The PIN is sent as UTF-8 and the
                // activation PIN as Latin-1. Both encodings give the same bytes for ASCII digits
                // but differ beyond ASCII: "é" is 0xE9 in Latin-1 and 0xC3 0xA9 in UTF-8.
                InputValidator.validate(secAcPin);
                nativeSdk.doActivation(deviceType.getCode(), secret.toUtf8Bytes(), activationCode, secAcPin.toLatin1Bytes());
            } catch (SdkException e) {
                sdkListener.onActivationEnd(deviceType, e.getStatus());
                sdkListener.onReport(deviceType, e.getError().code);
            } catch (SdkStatusException e) {
                alertWithDefaultOrigin(deviceType, e.subCode);
            } finally {
                SecureString.wipe(secAcPin);
                SecureString.wipe(secret);
            }
            AppLog.LOG.beginEntry(traceTag).appendString("<- doActivation()").newline();
        }
    }

    /**
     * Activates with the given {@code pin} the registered issuer with the {@code activationCode} provided by the user.
     *
     * @param deviceType     the current product type such as {@link ProductType}
     * @param pin            the PIN code for a new activation
     * @param activationCode the activation code
     * @param activationPin  the activation PIN
     * @param otpCode        the One Time Password
     */
    @Override
    public void doActivation(ProductType deviceType, char[] pin, String activationCode, char[] activationPin, char[] otpCode) {
        synchronized (lock) {
            AppLog.LOG.beginEntry(traceTag).appendString("-> doActivation(").appendString(")").newline();
            SecureString secret = new SecureString(pin);
            SecureString secAcPin = new SecureString(activationPin);
            SecureString secOtpCode = new SecureString(otpCode);
            try {
                InputValidator.validate(deviceType);
                InputValidator.validate(secAcPin);
                // The OTP code is sent as UTF-8 like the PIN, and its wrapper is wiped with the
                // others in finally.
                nativeSdk.doActivation(deviceType.getCode(), secret.toUtf8Bytes(), activationCode, secAcPin.toLatin1Bytes(), secOtpCode.toUtf8Bytes());
            } catch (SdkException e) {
                sdkListener.onActivationEnd(deviceType, e.getStatus());
                sdkListener.onReport(deviceType, e.getError().code);
            } catch (SdkStatusException e) {
                alertWithDefaultOrigin(deviceType, e.subCode);
            } finally {
                SecureString.wipe(secAcPin);
                SecureString.wipe(secret);
                SecureString.wipe(secOtpCode);
            }
            AppLog.LOG.beginEntry(traceTag).appendString("<- doActivation()").newline();
        }
    }

    /**
     * Deactivate the user identity.
     */
    @Override
    public void doDeactivate(String deactivationCode) {
        synchronized (lock) {
            AppLog.LOG.beginEntry(traceTag).appendString("-> doDeactivate(").appendRaw(deactivationCode).appendString(")").newline();
            nativeSdk.doDeactivate(deactivationCode);
            AppLog.LOG.beginEntry(traceTag).appendString("<- doDeactivate()").newline();
        }
    }

    /**
     * Unblocking of currentPin.
     *
     * @param unblockingCode unblocking code
     * @param newPin         the secure value to verify
     */
    public void unblockPinFromStrings(String unblockingCode, String newPin) {
        // unblockingCode becomes the unblock PIN of doPinUnblock.
        char[] code = SecureString.toCharArray(unblockingCode);
        char[] pin = SecureString.toCharArray(newPin);
        doPinUnblock(code, pin);
    }

    /**
     * Re-activates with the given {@code pin} the registered issuer with the {@code activationCode} provided by the user.
     *
     * @param pin            the PIN code for a new activation
     * @param activationCode the activation code
     * @param challengeSt    the PUK PIN
     */
    public void reactivateFromStrings(String pin, String activationCode, String challengeSt) {
        // challengeSt is passed as the PUK PIN of doReactivation.
        char[] secret = SecureString.toCharArray(pin);
        char[] pinCode = SecureString.toCharArray(challengeSt);
        doReactivation(secret, activationCode, pinCode);
    }

    /**
     * Enables or disables cookie sharing.
     *
     * @param enable true to enable cookie sharing
     */
    public void enableCookieSharing2(boolean enable) {
        synchronized (lock) {
            AppLog.LOG.beginEntry(traceTag).appendString("-> enableCookieSharing(").appendBoolean(enable).appendString(")").newline();
            HttpTransfer.setCookieSyncEnabled(enable);
            AppLog.LOG.beginEntry(traceTag).appendString("<- enableCookieSharing()").newline();
        }
    }

    /**
     * Re-activates with the given {@code pin} the registered issuer with the {@code activationCode} provided by the user.
     *
     * @param pin            the PIN code for a new activation
     * @param activationCode the activation code
     * @param pukPin         the PUK PIN
     */
    @Override
    public void doReactivation(char[] pin, String activationCode, char[] pukPin) {
        synchronized (lock) {
            AppLog.LOG.beginEntry(traceTag).appendString("-> doReactivation()").newline();
            SecureString secret = new SecureString(pin);
            SecureString pinCode = new SecureString(pukPin);
            try {
                // Only the PUK PIN is validated, and it is sent as Latin-1 while the PIN is sent
                // as UTF-8. No device type is taken, so callbacks use defaultDeviceType.
                InputValidator.validate(pinCode);
                nativeSdk.doReactivation(secret.toUtf8Bytes(), activationCode, pinCode.toLatin1Bytes());
            } catch (SdkStatusException e) {
                alertWithDefaultOrigin(defaultDeviceType, e.subCode);
            } catch (SdkException e) {
                sdkListener.onReActivationEnd(e.getStatus());
                sdkListener.onReport(defaultDeviceType, e.getError().code);
            } finally {
                SecureString.wipe(secret);
                SecureString.wipe(pinCode);
            }
            AppLog.LOG.beginEntry(traceTag).appendString("<- doReactivation()").newline();
        }
    }

    /**
     * Enable new PIN for transport key.
     *
     * @param currentPin the current transport PIN
     * @param pinCode    the new PIN for transport key
     */
    @Override
    public void doTransportPin(char[] currentPin, char[] pinCode) {
        synchronized (lock) {
            AppLog.LOG.beginEntry(traceTag).appendString("-> doTransportPin()").newline();
            SecureString secret = new SecureString(currentPin);
            SecureString pin = new SecureString(pinCode);
            try {
                InputValidator.validate(secret);
                InputValidator.validate(pin);
                // Both transport PINs are validated and sent as Latin-1 bytes. Results are
                // reported under MIDENTITY.
                nativeSdk.doTransportPin(secret.toLatin1Bytes(), pin.toLatin1Bytes());
            } catch (SdkStatusException e) {
                alertWithDefaultOrigin(ProductType.MIDENTITY, e.subCode);
            } catch (SdkException e) {
                sdkListener.onTransportPinEnd(e.getStatus());
                sdkListener.onReport(ProductType.MIDENTITY, e.getError().code);
            } finally {
                SecureString.wipe(secret);
                SecureString.wipe(pin);
            }
            AppLog.LOG.beginEntry(traceTag).appendString("<- doTransportPin()").newline();
        }
    }

	/* --- Device commands - - - -  - - - - - - - - - - - - - - - - - - - - */

    /**
     * Request a property read.
     *
     * @param deviceType the current product type such as {@link ProductType}
     */
    @Override
    public void doGetPropertyRequest(ProductType deviceType) {
        synchronized (lock) {
            AppLog.LOG.beginEntry(traceTag).appendString("-> doGetPropertyRequest()").newline();
            try {
                InputValidator.validate(deviceType);
                nativeSdk.doGetPropertyRequest(deviceType.getCode());
            } catch (SdkException e) {
                sdkListener.onGetPropertyBegin(deviceType, e.getStatus());
                sdkListener.onReport(deviceType, e.getError().code);
            }
            AppLog.LOG.beginEntry(traceTag).appendString("<- doGetPropertyRequest()").newline();
        }
    }

    /**
     * Authenticates against the registered issuer with the given {@code pin}.
     *
     * @param deviceType     the current product type such as {@link ProductType}
     * @param resultDialogue result of dialog by the user
     * @param currentPin     the given PIN value
     */
    public void requirePinFromString(ProductType deviceType, DialogResult resultDialogue, String currentPin) {
        char[] pin = SecureString.toCharArray(currentPin);
        doPinRequired(deviceType, resultDialogue, pin);
    }

    /**
     * Set the user id of this SDK instance.
     *
     * @param userId new user id
     */
    @Override
    public void doSetUserId(String userId) {
        synchronized (lock) {
            AppLog.LOG.beginEntry(traceTag).appendString("-> doSetUserId()").newline();
            nativeSdk.doSetUserId(userId);
            AppLog.LOG.beginEntry(traceTag).appendString("<- doSetUserId()").newline();
        }
    }

    /**
     * Set a new transport PIN.
     *
     * @param password the current transport PIN
     * @param session  the new transport PIN
     */

    public void transportPinFromStrings(String password, String session) {
        // password is the current transport PIN and session the new one.
        char[] pin = SecureString.toCharArray(password);
        char[] npin = SecureString.toCharArray(session);
        doTransportPin(pin, npin);
    }

    /**
     * Unblocking of newPin.
     *
     * @param unblockPin PIN for authentication to unblock
     * @param newPin     new PIN to set while unblocking
     */
    @Override
    public void doPinUnblock(char[] unblockPin, char[] newPin) {
        synchronized (lock) {
            AppLog.LOG.beginEntry(traceTag).appendString("-> doPinUnblock()").newline();
            SecureString secret = new SecureString(unblockPin);
            SecureString pin = new SecureString(newPin);
            try {
                InputValidator.validate(secret);
                InputValidator.validate(pin);
                // Both values are validated and sent as Latin-1 bytes. Failures are reported under
                // MIDENTITY, with -1 as the int result.
                nativeSdk.doPinUnblock(secret.toLatin1Bytes(), pin.toLatin1Bytes());
            } catch (SdkStatusException e) {
                alertWithDefaultOrigin(ProductType.MIDENTITY, e.subCode);
            } catch (SdkException e) {
                sdkListener.onPinUnblockEnd(e.getStatus(), -1);
                sdkListener.onReport(ProductType.MIDENTITY, e.getError().code);
            } finally {
                SecureString.wipe(secret);
                SecureString.wipe(pin);
            }
            AppLog.LOG.beginEntry(traceTag).appendString("<- doPinUnblock()").newline();

        }
    }

    /**
     * Read the application config from the configured bundle.
     *
     * @return the config as byte[] or null on error
     */
    @Override
    public byte[] readAppConfig() {
        try {
            // The bundle path is set from the configuration on every call, without lock. A
            // configuration error reports its sub code and a read error reports
            // READ_APP_CONFIG_FAILED; both return null.
            ConfigStorage.INSTANCE.setBundlePath(initParameters.getConfigBundle());
            return ConfigStorage.INSTANCE.readAppConfig();
        } catch (IOException e1) {
            reportError(SdkErrorCode.READ_APP_CONFIG_FAILED.code);
            return null;
        } catch (SdkStatusException e2) {
            reportError(e2.subCode);
            return null;
        }
    }

    /**
     * Check if the server is reachable by the network.
     */
    @Override
    public void doCheckServerReachable() {
        synchronized (lock) {
            AppLog.LOG.beginEntry(traceTag).appendString("-> doCheckServerReachable()").newline();
            nativeSdk.doCheckServerReachable();
            AppLog.LOG.beginEntry(traceTag).appendString("<- doCheckServerReachable()").newline();
        }
    }

    /**
     * Request a property write.
     *
     * @param deviceType the current product type such as {@link ProductType}
     */
    @Override
    public void doSetPropertyRequest(ProductType deviceType) {
        synchronized (lock) {
            AppLog.LOG.beginEntry(traceTag).appendString("-> doSetPropertyRequest()").newline();
            try {
                InputValidator.validate(deviceType);
                nativeSdk.doSetPropertyRequest(deviceType.getCode());
            } catch (SdkException e) {
                sdkListener.onSetPropertyBegin(deviceType, e.getStatus());
                sdkListener.onReport(deviceType, e.getError().code);
            }
            AppLog.LOG.beginEntry(traceTag).appendString("<- doSetPropertyRequest()").newline();
        }
    }

    /**
     * Connect to the hardware device.
     *
     * @param serialNumber serial number of device
     */
    @Override
    public void doConnectHwDevice(String serialNumber) {
        synchronized (lock) {
            AppLog.LOG.beginEntry(traceTag).appendString("-> doConnectHwDevice(").appendRaw(serialNumber).appendString(")").newline();
            nativeSdk.doConnectHwDevice(serialNumber);
            AppLog.LOG.beginEntry(traceTag).appendString("<- doConnectHwDevice()").newline();
        }
    }

    /**
     * Disconnect the hardware device.
     */
    @Override
    public void doDisconnectHwDevice() {
        synchronized (lock) {
            AppLog.LOG.beginEntry(traceTag).appendString("-> doDisconnectHwDevice()").newline();
            try {
                // Cookies are cleared for the HARDWARE policy and also when the policy cannot be
                // read. The native disconnect runs in every case.
                ConfigReader2.CertificatePolicy certPolicy = initParameters.getCertificatePolicy();
                if (certPolicy == ConfigReader2.CertificatePolicy.HARDWARE) {
                    HttpTransfer.clearCookies();
                }
            } catch (SdkStatusException e) {
                reportError(e.subCode);
                HttpTransfer.clearCookies();
            }

            nativeSdk.doDisconnectHwDevice();

            AppLog.LOG.beginEntry(traceTag).appendString("<- doDisconnectHwDevice()").newline();
        }
    }

    /**
     * Detect hardware devices.
     */
    @Override
    public void doDetectHwDevices() {
        synchronized (lock) {
            AppLog.LOG.beginEntry(traceTag).appendString("-> doDetectHwDevices()").newline();
            nativeSdk.doDetectHwDevices();
            AppLog.LOG.beginEntry(traceTag).appendString("<- doDetectHwDevices()").newline();
        }
    }

    /**
     * Resume the AST SDK.
     *
     * @return resume() Return Result
     */
    @Override
    public AstStatus resume() {
        synchronized (lock) {
            AppLog.LOG.beginEntry(traceTag).appendString("-> resume()").newline();
            AstStatus result = AstStatus.fromCode(nativeSdk.resume());
            AppLog.LOG.beginEntry(traceTag).appendString("<- resume(").appendEnum(result).appendString(")").newline();
            return result;
        }
    }

    /**
     * Get the device information.
     *
     * @return the device information
     */
    @Override
    public Screen getInformation() {
        synchronized (lock) {
            AppLog.LOG.beginEntry(traceTag).appendString("-> getInformation()").newline();
            // The lock covers only the trace entry, and the returned singleton is used without it.
            return DeviceInformation.INSTANCE;
        }
    }

    /**
     * Read without lock.
     */
    public SdkState getState() {
        return state;
    }

    /**
     * Close all WebViews.
     */
    public void closeWebViews2() {
        AppLog.LOG.beginEntry(traceTag).appendString("closeWebViews()").newline();
        synchronized (this) {
            // Entries with a null key or value are skipped.
            for (final Map.Entry<Activity, WebViewController> entry : webViews.entrySet()) {
                if (entry.getValue() == null || entry.getKey() == null) {
                    continue;
                }
                // The runnable reads the controller from the captured entry, not from the map. It
                // runs later on the activity's UI thread, after clear() below has already emptied
                // webViews.
                entry.getKey().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        WebViewController myWebView = entry.getValue();
                        myWebView.loadUrl("about:blank");
                        myWebView.clearCache();
                        entry.setValue(null);
                    }
                });
            }
            webViews.clear();
        }
    }

    /**
     * Deactivate the current activated Identity.
     *
     * @deprecated use doDeactivate(String deactivationCode).
     */
    @Deprecated
    public void deactivate2() {
        synchronized (lock) {
            AppLog.LOG.beginEntry(traceTag).appendString("-> deactivate()").newline();
            // Passes null as the deactivation code to the same native call that doDeactivate uses.
            nativeSdk.doDeactivate(null);
            AppLog.LOG.beginEntry(traceTag).appendString("<- deactivate()").newline();
        }
    }

    /**
     * Enable Atc-Resynchronization.
     */
    public void enableAtcResynchronization() {
        synchronized (lock) {
            AppLog.LOG.beginEntry(traceTag).appendString("-> enableAtcResynchronizationDuringNextLogin()").newline();
            // Only UNINITIALIZED is refused. Before init the listener gets
            // UNEXPECTED_COMMAND_STATE_UNINITIALIZED and the native SDK is not called.
            if (getState() == SdkState.UNINITIALIZED) {
                reportError(SdkErrorCode.UNEXPECTED_COMMAND_STATE_UNINITIALIZED.getCode());
                AppLog.LOG.beginEntry(traceTag).appendString("<- enableAtcResynchronizationDuringNextLogin(AstStatus.INVALID_STATE)").newline();
                return;
            }
            nativeSdk.enableAtcResynchronizationDuringNextLogin();
            AppLog.LOG.beginEntry(traceTag).appendString("<- enableAtcResynchronizationDuringNextLogin(AstStatus.INVALID_STATE)").newline();
        }
    }

    /**
     * Get the AST channel of the current thread.<br>
     * <br>
     * A new channel is created if the thread has none or its channel is no longer connected.
     *
     * @return AST HTTP channel or null
     */
    public StatusProvider getAstChannel2() {
        synchronized (lock) {
            AppLog.LOG.beginEntry(traceTag).appendString("-> getAstChannel()").newline();
            // Returns null before init and after exit.
            if (state.is(SdkState.UNINITIALIZED) == false) {
                // Channels are kept per thread. Thread ids can be reused once a thread ends, so a
                // new thread may receive a channel left by an earlier one if it is still
                // connected.
                Long threadId = Thread.currentThread().getId();
                synchronized (threadChannels) {
                    // A missing channel is created, and a disconnected one is cancelled and
                    // replaced. A connected one is returned as is. Each new HttpTransfer is given
                    // the map itself.
                    if (threadChannels.get(threadId) == null) {
                        threadChannels.put(threadId, new HttpTransfer(threadChannels));
                    } else if (((HttpTransfer) threadChannels.get(threadId)).isConnected() == false) {
                        threadChannels.remove(threadId).cancel();
                        threadChannels.put(threadId, new HttpTransfer(threadChannels));
                    }
                }
                AppLog.LOG.beginEntry(traceTag).appendString("<- getAstChannel()").newline();
                return (StatusProvider) threadChannels.get(threadId);
            } else {
                AppLog.LOG.beginEntry(traceTag).appendString("No AstChannel available: AST SDK is not initialized.").newline();
            }
        }
        return null;
    }

    /**
     * Get the macro SDK.
     *
     * @return the macro SDK
     */
    public AstMacroSdk getMacroSdk2() {
        synchronized (lock) {
            AppLog.LOG.beginEntry(traceTag).appendString("-> getMacroSdk()").newline();
            return macroSdk;
        }
    }
}
