/*
 * Root Android activity that resets the shared AppState, checks for Google and Huawei services,
 * creates a notification channel and then starts the SDK, either at once or after READ_PHONE_STATE
 * is granted on API 23 to 28. As the ServerCallbacks implementation it receives SDK callbacks on
 * whatever thread the SDK uses; most are posted to the UI thread of the current top activity and
 * handed to the matching handler in HandlerRegistry. The open* methods start child screens with
 * fixed request codes, and some defer the screen through AppState.pendingStartScreen when the app
 * is in the background. State is shared through AppState.INSTANCE, the static uiActive flag and
 * the AppFlowController lock and condition. astHandlers is assigned only inside the timer task of
 * initializeAstSdk, so forwarded callbacks and setMode depend on that task having run.
 */
package com.selrira.midapp.astdemo.gui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.activation.HardwareActivationActivity;
import com.selrira.midapp.astdemo.gui.activation.SoftwareActivationActivity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.displaymessage.DisplayMessageActivity;
import com.selrira.midapp.astdemo.gui.displaymessage.HardwareDisplayMessageActivity;
import com.selrira.midapp.astdemo.gui.login.HardwareLoginActivity;
import com.selrira.midapp.astdemo.gui.login.LoginActivity;
import com.selrira.midapp.astdemo.gui.main.MessageSignActivity;
import com.selrira.midapp.astdemo.gui.main.QrLoginActivity;
import com.selrira.midapp.astdemo.gui.main.WebViewActivity;
import com.selrira.midapp.astdemo.gui.offline.OfflineLoginActivity;
import com.selrira.midapp.astdemo.gui.offline.OtpActivity;
import com.selrira.midapp.astdemo.gui.transaction.HardwareTransactionActivity;
import com.selrira.midapp.astdemo.gui.transaction.TransactionActivity;
import com.selrira.midapp.astdemo.gui.transaction.pinauthorization.EnterPinActivity;
import com.selrira.midapp.astdemo.gui.transaction.pinauthorization.HardwareEnterPinActivity;
import com.selrira.midapp.astdemo.gui.update.UpdateActivity;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.initialization.InitializationHandler;
import com.selrira.midapp.astdemo.offline.OfflineHandler;
import com.selrira.midapp.astdemo.update.UpdateHandler;
import com.selrira.midapp.astdemo.state.ThemePalettes.FlowStep;
import com.selrira.midapp.astdemo.state.ThemePalettes.UiEvent;
import com.selrira.midapp.astdemo.state.ThemePalettes.ResumeEvent;
import com.selrira.midapp.astdemo.state.ThemePalettes.LoginState;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;
import com.selrira.midapp.astdemo.util.listener.SdkListener;

import view.guard.HardenerLog;
import hardener.runtime.HardenerState;

import app.bridge.BrowserHost;
import app.bridge.ServerCallbacks;
import app.bridge.StateListener;
import app.bridge.model.AstStatus;
import app.bridge.model.ConfirmationType;
import app.bridge.model.ConnectionState;
import app.bridge.model.ConfigKey;
import app.bridge.model.DeviceProperty;
import app.bridge.model.ClientType;
import app.bridge.model.OwnerType;
import app.bridge.model.PinEvent;
import app.bridge.model.ProductType;
import app.bridge.model.AsnType;
import app.bridge.model.SecurityError;
import app.bridge.model.Severity;
import app.bridge.model.PropertySource;
import app.bridge.model.SmartCardStatus;
import sdk.ast.client.app.factory.SdkFactory;
import sdk.ast.client.hardening.HardeningManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Root screen and single callback sink for the SDK; it is the first entry of
 * appState.activityStack and creates the SDK host with itself as both context and callback
 * receiver.
 */
public class MainActivity extends Activity implements ServerCallbacks {
    /**
     * SDK host built by SdkFactory.createBrowserHost on the timer thread; it stays null until
     * initializeAstSdk's task has run.
     */
    private BrowserHost astCore;
    /**
     * Object returned by astCore.registerUpdate, which is then handed to UpdateHandler.setHandler.
     */
    private StateListener astSession;
    /**
     * Set to this in onCreate and read by the timer task in initializeAstSdk, which has no other
     * way to reach the activity.
     */
    private MainActivity ownActivity;
    /**
     * Registry of per-feature handlers, assigned on the timer thread. Every forwarding callback
     * and setMode dereference it, so these need the timer task to have completed first.
     */
    private HandlerRegistry astHandlers;
    /**
     * Starts at 1; setMode changes it here and in astHandlers at the same time.
     */
    private int mode = 1;

    /**
     * Created in onCreate and later registered with astCore.registerAppLogging on the timer
     * thread.
     */
    private SdkListener sdkListener;

    /**
     * Static flag shared across screens: onCreate and onReport set it to true; onActivationEnd,
     * onPinChangeEnd, onReActivationEnd and most onSetPropertyEnd calls clear it.
     */
    public static boolean uiActive = true;

    /**
     * Process-wide singleton; this activity resets many of its fields in onCreate and updates
     * several from SDK callbacks.
     */
    AppState appState = AppState.INSTANCE;
    /**
     * Points to this activity after each onResume; the field is static, so the reference outlives
     * any single screen.
     */
    public static Context resumedActivity;
    /**
     * Set by the About and licence screens once they are built.
     */
    public static boolean childActivityResumed;

    /**
     * Assigned an anonymous instance when the phone-state dialog is shown; the interface has no
     * methods and serves only as a marker.
     */
    private PermissionPending pendingPermission;
    String pushToken;

    /**
     * Reading AppFlowController.INSTANCE forces that class's static initialization, if it has not
     * happened yet, before onCreate runs.
     */
    public MainActivity() {
        AppFlowController flowController = AppFlowController.INSTANCE;
        pushToken = "";
    }

    /**
     * Request code 100 must match the check in onRequestPermissionsResult, which starts the SDK
     * once the grant arrives.
     */
    static void requestPhoneStatePermission(MainActivity activity) {
        ActivityCompat.requestPermissions(activity, new String[]{"android.permission.READ_PHONE_STATE"}, 100);
    }

    /**
     * Startup order: reset shared state, call super, probe for Google and Huawei services, set the
     * layout, create the notification channel, and start the SDK last. Inside the try a failure
     * shows an error alert whose button closes the app. Execution still continues to the channel
     * and permission code below.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected final void onCreate(Bundle savedInstanceState) {

        try {
            uiActive = true;
            // Every launch of the root screen starts logged out, with fresh activity and
            // saved-state lists, so lists left over from an earlier run are dropped.
            appState.loginState = LoginState.LOGGED_OUT;
            appState.activityStack = new ArrayList<>();
            appState.savedStates = new ArrayList<>();
            // The activity stack begins with this activity alone; appExit later finishes the
            // entries from the last one back to this one.
            appState.activityStack.add(this);
            appState.dialogShown = false;
            appState.busy = false;
            appState.loginInProgress = false;
            // The connection state stays null until onServerConnection stores the first real
            // value.
            AppFlowController.INSTANCE.setConnectionState((ConnectionState) null);
            appState.currentStep = FlowStep.START;

            appState.logPrefix = Logger.formatPrefix(this);

            super.onCreate(savedInstanceState);
            Logger.logWithException(2, "onCreate Main", null);

            // Both service flags default to false, so an exception during a probe leaves that
            // service marked unavailable.
            appState.googleServicesAvailable = false;
            try {
                GoogleApiAvailability api = GoogleApiAvailability.getInstance();
                // Only a SUCCESS result against the library's own minimum version code counts; an
                // outdated or missing Play Services install gives another result and keeps the
                // flag false.
                if (api != null && api.isGooglePlayServicesAvailable(this,
                        GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE) == ConnectionResult.SUCCESS) {
                    appState.googleServicesAvailable = true;
                }
            } catch (Exception e) {
                Logger.log(1, "Google service not avaiable!");
            }

            appState.huaweiServicesAvailable = false;
            try {
                HuaweiApiAvailability huaweiApi = HuaweiApiAvailability.getInstance();
                // 0 is the success result of the Huawei availability check; any other value leaves
                // huaweiServicesAvailable false.
                if (huaweiApi != null && huaweiApi.isHuaweiMobileServicesAvailable(this) == 0) {
                    appState.huaweiServicesAvailable = true;
                }
            } catch (Exception e) {
                Logger.log(1, "Huawei service not avaiable!");
            }

            Logger.logWithException(2, "google service available: " + appState.googleServicesAvailable, null);
            Logger.logWithException(2, "huawei mobile service available: " + appState.huaweiServicesAvailable, null);
            // The push token is fetched on a separate thread only when Huawei services are
            // present. Google availability is logged but starts no token fetch here.
            if (appState.huaweiServicesAvailable) {
                Logger.logWithException(2, "pushService get Huawei token begin", null);
                Thread getHmsToken = new PushTokenThread(this);
                getHmsToken.start();
            } else {
                Logger.logWithException(2, "no huawei mobile service installed", null);
            }
            setContentView(R.layout.start);

            ownActivity = this;

            sdkListener = new SdkListener();
            // The string resource device_type decides orientation: only the value SMARTPHONE locks
            // the screen to portrait.
            if (getResources().getString(R.string.device_type).equals("SMARTPHONE")) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } catch (Exception e) {
            // Logged at level 3. The alert's click handler closes the app with the
            // MAIN_ACTIVITY_ON_CREATE event, and the false argument is passed on to
            // AlertDialogs.showAlert.
            Logger.logWithException(3, "on create failed main.", e);
            AlertDialogs.showAlert(R.string.err_start, "", 1100, 0,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            AppFlowController.INSTANCE.closeApp(UiEvent.MAIN_ACTIVITY_ON_CREATE);
                        }
                    }, false);
        }

        // Notification channels exist only from API 26 (O). Older versions skip this block, and
        // notifications there need no channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel astDemo = new NotificationChannel("astDemochannelid", "astDemochannel", importance);
            astDemo.setDescription("astDemodescription");
            astDemo.enableLights(true);
            astDemo.setLightColor(Color.RED);
            astDemo.enableVibration(true);
            // In an Android vibration pattern the first value is a delay, so this waits 100 ms,
            // vibrates 200 ms, waits 100 ms and vibrates 500 ms.
            astDemo.setVibrationPattern(new long[]{100, 200, 100, 500});
            mNotificationManager.createNotificationChannel(astDemo);
        }


        int currentapiVersion = android.os.Build.VERSION.SDK_INT;
        // The runtime check covers API 23 (M) through API 28 (P) inclusive. For example, API 29 or
        // API 22 falls to the else branch and starts the SDK without asking.
        if (currentapiVersion >= Build.VERSION_CODES.M && currentapiVersion <= Build.VERSION_CODES.P) {
            int perm = PackageManager.PERMISSION_GRANTED;
            Context context = getBaseContext();
            // Without the permission, SDK start is deferred. initializeAstSdk then runs only from
            // onRequestPermissionsResult after the user grants it.
            if ((ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)) != perm) {

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Required for starting the program!");
                // Non-cancelable, so the only way out is the Ok button, whose listener receives
                // this activity.
                builder.setCancelable(false);
                builder.setTitle("Phone State");
                builder.setPositiveButton("Ok", new RetryClickListener(this));
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                pendingPermission = new PermissionPending() {
                };
            } else {
                initializeAstSdk();
            }
        } else {
            initializeAstSdk();
        }
    }

    public final void openLogin() {
        // When isAppOnTop is false, no screen is opened. With OTP enabled, pendingStartScreen records
        // the wanted screen (2 here, 4 for offline login, 1 for activation, 3 for connect);
        // without it the app closes.
        if (isAppOnTop()) {
            // Request code 12 is shared by all three login screens: this one, the hardware login
            // and the offline login.
            startActivityForResult(new Intent(this, LoginActivity.class), 12);
        } else {
            if (ConfigHolder.INSTANCE.useResumeAfterBackground) {
                appState.pendingStartScreen = 2;
            } else {
                AppFlowController.INSTANCE.closeApp(UiEvent.MAIN_ACTIVITY_OPEN_LOGIN_ACTIVITY);
            }
        }
    }

    /**
     * Unlike openLogin, the hardware variant starts its screen without checking isAppOnTop.
     */
    public final void openHardwareLogin() {
        startActivityForResult(new Intent(this, HardwareLoginActivity.class), 12);
    }

    /**
     * The web view opens only while appState.deviceNameSet is false. Otherwise the login is
     * recorded as cancelled in the private preferences and the app closes.
     */
    public final void openWebView(Bundle bundle) {
        if (!appState.deviceNameSet) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("BUNDLE", bundle);
            startActivityForResult(intent, 32);
        } else {
            SharedPreferences.Editor edit = getSharedPreferences("selrira_ast_demoapp", Context.MODE_PRIVATE).edit();
            AppUtils.saveStringPreference(edit, "STATE", "LOGIN_CANCELLED");
            // commit writes synchronously, so the STATE value is stored before closeApp runs.
            edit.commit();
            AppFlowController.INSTANCE.closeApp(UiEvent.MAIN_ACTIVITY_OPEN_WEBVIEW_ACTIVITY);
        }
    }

    public final void openOfflineLogin() {
        if (isAppOnTop()) {
            // The offline login screen is started only if no OfflineLoginActivity is already
            // found, which prevents a second copy on top of the first.
            if (AppUtils.findActivityByName("OfflineLoginActivity") == null) {
                startActivityForResult(new Intent(this, OfflineLoginActivity.class), 12);
            }
        } else {
            if (ConfigHolder.INSTANCE.useResumeAfterBackground) {
                // Pending start screen 4 marks offline login for resume; when resume after
                // background is off, the app closes with the same event that openLogin uses.
                appState.pendingStartScreen = 4;
            } else {
                AppFlowController.INSTANCE.closeApp(UiEvent.MAIN_ACTIVITY_OPEN_LOGIN_ACTIVITY);
            }
        }
    }

    public final void openSoftwareActivation() {
        if (isAppOnTop()) {
            // Request code 10 is shared with openHardwareActivation. In the background, screen 1
            // is recorded or the app is closed, as in openLogin.
            startActivityForResult(new Intent(this, SoftwareActivationActivity.class), 10);
        } else {
            if (ConfigHolder.INSTANCE.useResumeAfterBackground) {
                appState.pendingStartScreen = 1;
            } else {
                AppFlowController.INSTANCE.closeApp(UiEvent.MAIN_ACTIVITY_OPEN_LOGIN_ACTIVITY);
            }
        }
    }

    public final void openHardwareActivation() {
        startActivityForResult(new Intent(this, HardwareActivationActivity.class), 10);
    }

    public final void openConnectOrLogin() {
        if (isAppOnTop()) {
            // HardwareConnectActivity is started with request code 22. In the background, pending
            // start screen 3 is recorded when resume is enabled.
            startActivityForResult(new Intent(this, HardwareConnectActivity.class), 22);
        } else {
            if (ConfigHolder.INSTANCE.useResumeAfterBackground) {
                appState.pendingStartScreen = 3;
            } else {
                AppFlowController.INSTANCE.closeApp(UiEvent.MAIN_ACTIVITY_OPEN_LOGIN_ACTIVITY);
            }
        }
    }

    /**
     * The caller's bundle is passed on as the extra BUNDLE, and request code 20 is also used by
     * the hardware display-message screen.
     */
    public final void openDisplayMessage(Bundle bundle) {
        Intent intent = new Intent(this, DisplayMessageActivity.class);
        intent.putExtra("BUNDLE", bundle);
        startActivityForResult(intent, 20);
    }

    public final void openHardwareDisplayMessage() {
        startActivityForResult(new Intent(this, HardwareDisplayMessageActivity.class), 20);
    }

    public final void openQrLogin() {
        startActivityForResult(new Intent(this, QrLoginActivity.class), 28);
    }

    /**
     * Request code 21 is shared by the software and hardware PIN entry screens.
     */
    public final void openEnterPin() {
        startActivityForResult(new Intent(this, EnterPinActivity.class), 21);
    }

    public final void openHardwareEnterPin() {
        startActivityForResult(new Intent(this, HardwareEnterPinActivity.class), 21);
    }

    /**
     * Request code 30 is shared by the software and hardware transaction screens.
     */
    public final void openTransaction() {
        startActivityForResult(new Intent(this, TransactionActivity.class), 30);
    }

    public final void openHardwareTransaction() {
        startActivityForResult(new Intent(this, HardwareTransactionActivity.class), 30);
    }

    /**
     * The update screen receives the caller's bundle under BUNDLE and uses request code 31.
     */
    public final void openUpdate(Bundle bundle) {
        Intent intent = new Intent(this, UpdateActivity.class);
        intent.putExtra("BUNDLE", bundle);
        startActivityForResult(intent, 31);
    }

    public final void openMessageSign() {
        startActivityForResult(new Intent(this, MessageSignActivity.class), 25);
    }

    /**
     * Pattern used by most callbacks: the SDK calls in on its own thread, and the work is posted
     * to whichever activity is on top, because UI handlers must run on the main thread. Arguments
     * are captured by the Runnable, so they must be final or effectively final.
     */
    @Override
    public final void onSetPropertyBegin(ProductType productType, AstStatus astStatus) {
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                astHandlers.getSetPropertyHandler().onSetPropertyBegin(productType, astStatus);
            }
        });
    }

    @Override
    public final void onGetPropertyBegin(ProductType productType, AstStatus astStatus) {
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                astHandlers.getGetPropertyHandler().onGetPropertyBegin(productType, astStatus);
            }
        });
    }

    @Override
    public final void onActivationEnd(ProductType productType, AstStatus astStatus) {
        // The two shared flags are set on the SDK thread right away, before the posted handler
        // runs on the UI thread.
        uiActive = false;
        appState.busy = true;
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                astHandlers.getActivationHandler().onActivationEnd(productType, astStatus);
            }
        });
    }

    @Override
    public final void onActivationBegin(final ProductType productType) {
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                astHandlers.getActivationHandler().onActivationBegin(productType);
            }
        });
    }

    /**
     * remainingTries is passed through unchanged; this class does not read it.
     */
    @Override
    public final void onPinRequiredEnd(ProductType productType, AstStatus astStatus, int remainingTries) {
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                astHandlers.getPinAuthorizationHandler().onPinRequiredEnd(productType, astStatus, remainingTries);
            }
        });
    }

    @Override
    public final void onPinChangeBegin(final ProductType productType, final AstStatus statusCode) {
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                astHandlers.getPinChangeHandler().onPinChangeBegin(productType, statusCode);
            }
        });
    }

    @Override
    public final void onPinChangeEnd(final ProductType productType, final AstStatus statusCode,
            final int remainingTries) {
        // Clears uiActive but, unlike the activation callbacks, leaves appState.busy untouched.
        uiActive = false;
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                astHandlers.getPinChangeHandler().onPinChangeEnd(productType, statusCode, remainingTries);
            }
        });
    }

    @Override
    public final void onReActivationEnd(AstStatus astStatus) {
        // Same flag changes as onActivationEnd, followed by the reactivation handler.
        uiActive = false;
        appState.busy = true;
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                astHandlers.getReactivationHandler().onReActivationEnd(astStatus);
            }
        });
    }

    @Override
    public final void onServerConnection(final ProductType productType, final ConnectionState connectionState) {
        // The state is stored before the waiter is woken, so a thread blocked on sdkReady sees the
        // new state once it resumes.
        AppFlowController.INSTANCE.setConnectionState(connectionState);
        // The condition may be signalled only while its lock is held; signal wakes one thread
        // waiting on sdkReady.
        AppFlowController.sdkLock.lock();
        AppFlowController.sdkReady.signal();
        AppFlowController.sdkLock.unlock();

        // While dialogShown is true (set by onAlert or left from startup), connection events still
        // update the stored state but are not passed to the UI handler.
        if (!appState.dialogShown) {
            AppUtils.getTopActivity().runOnUiThread(new Runnable() {
                public void run() {
                    astHandlers.getConnectionHandler().onServerConnection(productType, connectionState);
                }
            });
        }
    }

    @Override
    public final void onDeviceConnection(final ProductType productType, ConnectionState connectionState) {
        // Device connection events are dropped entirely while dialogShown is true; no state is
        // stored for them here.
        if (!appState.dialogShown) {
            AppUtils.getTopActivity().runOnUiThread(new Runnable() {
                public void run() {
                    astHandlers.getConnectionHandler().onDeviceConnection(productType, connectionState);
                }
            });
        }
    }

    @Override
    public final void onTransactionBlockEnd(ProductType productType) {
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                astHandlers.getTransactionHandler().onTransactionBlockEnd(productType);
            }
        });
    }

    @Override
    public final void onTransactionEnd(final ProductType productType, AstStatus statusCode) {
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                astHandlers.getTransactionHandler().onTransactionEnd(productType, statusCode);
            }
        });
    }

    @Override
    public final void onInfoHardwareTransactionBegin() {
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                astHandlers.getTransactionHandler().onInfoHardwareTransactionBegin();
            }
        });
    }

    @Override
    public final void onInfoHardwareTransactionEnd() {
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                astHandlers.getTransactionHandler().onInfoHardwareTransactionEnd();
            }
        });
    }

    @Override
    public final void onInfoHardwareDisplayMessageEnd() {
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                astHandlers.getDisplayMessageHandler().onInfoHardwareDisplayMessageEnd();
                // After the display handler, the user is also notified; onDisplayMessage and
                // onTransactionBlockBegin do the same.
                AppUtils.notifyUser();
            }
        });
    }

    @Override
    public final void onTransportPinEnd(AstStatus statusCode) {
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                astHandlers.getTransportPinHandler().onTransportPinEnd(statusCode);
            }
        });
    }

    @Override
    public final void onTransactionBegin(ProductType productType, final String message,
            final ConfirmationType confirmationType) {
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                astHandlers.getTransactionHandler().onTransactionBegin(productType, message, confirmationType);
            }
        });
    }

    @Override
    public final void onTransactionBlockBegin(final ProductType productType, final int toReportId) {
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                astHandlers.getTransactionHandler().onTransactionBlockBegin(productType, toReportId);
                AppUtils.notifyUser();
            }
        });
    }

    @Override
    public final void onConnectHwDeviceEnd(final AstStatus statusCode) {
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Of the three hardware-connection callbacks, only this one checks for a missing
                // handler; the check logs at level 3 instead of dispatching.
                if (astHandlers.getHardwareConnectionHandler() != null) {
                    astHandlers.getHardwareConnectionHandler().onConnectHwDeviceEnd(statusCode);
                } else {
                    Logger.logWithException(3, "invalid callback", null);
                }
            }
        });
    }

    @Override
    public final void onDisplayMessage(final ProductType productType, final String message, final Severity severity) {
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                astHandlers.getDisplayMessageHandler().onDisplayMessage(productType, message, severity);
                AppUtils.notifyUser();
            }
        });
    }

    @Override
    public final void onInfoHardwareDisplayMessageBegin() {
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                astHandlers.getDisplayMessageHandler().onInfoHardwareDisplayMessageBegin();
            }
        });
    }

    @Override
    public final void onDetectHwDevicesEnd(AstStatus statusCode, List<String> list) {
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                astHandlers.getHardwareConnectionHandler().onDetectHwDevicesEnd(statusCode, list);
            }
        });
    }

    @Override
    public final void onDeactivateEnd(AstStatus statusCode, List<String> list) {
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                astHandlers.getDeactivationHandler().onDeactivateEnd(statusCode, list);
            }
        });
    }

    @Override
    public final void onDisconnectHwDeviceEnd(AstStatus statusCode) {
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                astHandlers.getHardwareConnectionHandler().onDisconnectHwDeviceEnd(statusCode);
            }
        });
    }

    @Override
    public final void onAlert(final ProductType productType, final int alertType, final int alertCode) {
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                // The exact pair of alert type 32 and code 261 sets dialogShown on the UI thread
                // before dispatch. From then on the connection callbacks above stop reaching their
                // handler until onCreate resets the flag.
                if (alertType == 32 && alertCode == 261) {
                    appState.dialogShown = true;
                }
                astHandlers.getAlertHandler().onAlert(productType, alertType, alertCode);
            }
        });
    }

    @Override
    public final void onLoginBegin(final ProductType productType, final List<String> options) {
        // completed is set on the SDK thread before the login handler is posted.
        appState.completed = true;
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                astHandlers.getLoginHandler().onLoginBegin(productType, options);
            }
        });
    }

    @Override
    public final void onLoginEnd(final ProductType productType, final AstStatus statusCode, final String first,
            final String second, final int firstValue, final int secondValue) {
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                astHandlers.getLoginHandler().onLoginEnd(productType, statusCode, first, second, firstValue,
                        secondValue);
            }
        });
    }

    @Override
    public final void onPinRequiredBegin(final ProductType productType, final PinEvent pinEvent) {
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                astHandlers.getPinAuthorizationHandler().onPinRequiredBegin(productType, pinEvent);
            }
        });
    }

    @Override
    public final Object getAppConfigParameter(ConfigKey request) {
        // Not posted to the UI thread: the SDK needs a return value, so the initialization handler
        // answers synchronously on the calling thread.
        return astHandlers.getInitializationHandler().getAppConfigParameter(request);
    }

    @Override
    public final void onInformationAvailable(final ClientType infoType, final DeviceProperty infoStatus, final Object value) {
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                astHandlers.getInitializationHandler().onInformationAvailable(infoType, infoStatus, value);
            }
        });
    }

    @Override
    public final void onUrlBlocked(final String value, final SecurityError event) {
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                astHandlers.getWebViewHandler().onUrlBlocked(value, event);
            }
        });
    }

    @Override
    public final void onCertificateDataAvailable(ProductType productType, byte[] data) {
        Logger.log(1, "onCertificateDataAvailable");
        // VIRTUALDEVICE data is stored as the challenge, and data for any other product type as
        // the response. The arrays are stored as given, on the SDK thread, without being copied.
        if (productType == ProductType.VIRTUALDEVICE) {
            appState.challenge = data;
        } else {
            appState.response = data;
        }
    }

    @Override
    public final void onGetPropertyEnd(final ProductType productType, final AstStatus statusCode,
            final byte[] data, final AsnType propertyType, final int first, final int second) {
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                astHandlers.getGetPropertyHandler().onGetPropertyEnd(productType, statusCode, data, propertyType,
                        first, second);
            }
        });
    }

    @Override
    public final void onSetPropertyEnd(final ProductType productType, final AstStatus statusCode, final int first,
            final int second) {
        // A push-notification launch (pin "pushNotification") leaves uiActive
        // unchanged; every other source clears it.
        if (!appState.pin.equals("pushNotification")) {
            uiActive = false;
        }
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                astHandlers.getSetPropertyHandler().onSetPropertyEnd(productType, statusCode, first, second);
            }
        });
    }

    @Override
    public final void onPinUnblockBegin() {
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                astHandlers.getPinUnblockHandler().onPinUnblockBegin();
            }
        });
    }

    @Override
    public final void onPinUnblockEnd(final AstStatus statusCode, final int value) {
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                astHandlers.getPinUnblockHandler().onPinUnblockEnd(statusCode, value);
            }
        });
    }

    @Override
    public final void onTransportPinBegin(final SmartCardStatus info) {
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                astHandlers.getTransportPinHandler().onTransportPinBegin(info);
            }
        });
    }

    @Override
    public final void onReport(ProductType productType, int reportId) {
        // This is not posted to the UI thread. uiActive is turned back on and the report id is
        // kept in a static field of AlertDialogs.
        Logger.logWithException(2, "onReport - " + reportId, null);
        // Runs on the SDK thread with no posting.
        uiActive = true;
        AlertDialogs.reportId = reportId;
    }

    @Override
    public final void appExit(int exitCode) {
        // The stack is walked from the most recently added activity back to this root one. For
        // example, with [Main, Login], Login is finished before Main. Activities already finishing
        // are only logged.
        for (int index = appState.activityStack.size() - 1; index >= 0; index--) {
            Logger.logWithException(1,
                    "exit " + appState.activityStack.get(index).getClass().getSimpleName(), null);
            if (appState.activityStack.get(index).isFinishing()) {
                Logger.logWithException(1, "exit failed", null);
            } else {
                appState.activityStack.get(index).finish();
            }
        }
        // The process ends whether or not each finish took effect.
        System.exit(exitCode);
    }

    private void initializeAstSdk() {
        Logger.logWithException(2, "initializeASTSdk", null);
        // A new Timer with delay 0 runs the SDK setup on its own background thread, so onCreate or
        // the permission callback returns without waiting for it.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                // The timer thread gets a Looper, so SDK code that creates Handlers on this thread
                // can do so. Each call uses a fresh Timer thread, so prepare is never called twice
                // on one thread.
                Looper.prepare();
                // Creating handlers.
                astHandlers = HandlerRegistry.create(ownActivity);
                Logger.logWithException(3, "isDeviceSupported: " + SdkFactory.isDeviceSupported(ownActivity), null);
                astCore = SdkFactory.createBrowserHost(ownActivity, ownActivity);

                astCore.registerAppLogging(sdkListener);
                // Initializing SDK session.
                astSession = astCore.registerUpdate(UpdateHandler.getInstance(ownActivity));
                // Setting SDK for handlers.
                UpdateHandler.setHandler(astSession);
                // The static SDK reference is set for the registry before the initialization
                // handler receives the SDK and runs init. init therefore runs last, with
                // everything wired.
                HandlerRegistry.setSdk(astCore);

                ((InitializationHandler) astHandlers.getInitializationHandler()).setSdk(astCore);
                ((InitializationHandler) astHandlers.getInitializationHandler()).init(ResumeEvent.MAIN_ACTIVITY_ON_CREATE);
            }
        }, 0);

        // This part runs on the calling thread, in parallel with the timer task. A missing
        // HardeningManager instance ends here with a NullPointerException.
        if (HardeningManager.getInstance() == null) {
            throw null;
        }
        HardenerLog hardenerLog = HardenerLog.INSTANCE;
        HardenerLog.LOGGER.log("ViewHardener",
                "viewHardenerEnabled [+] Set ViewHardener state to enabled=" + true);
        // The view hardening flag is turned on before HardeningManager.start is called.
        HardenerState.viewHardenerEnabled = true;
        HardenerLog hardenerLogAgain = HardenerLog.INSTANCE;
        HardenerLog.LOGGER.log("Hardening", "enable UIHardening version 2.0.264.1475470");
        HardeningManager.getInstance().start();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // The log prefix is recomputed from this activity after destruction.
        appState.logPrefix = Logger.formatPrefix(this);
    }

    @Override
    public final void onResume() {
        super.onResume();
        Logger.logWithException(2, "onResume Main", null);
        // Each resume makes this activity the static resumedActivity again.
        resumedActivity = this;
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // Key code 4 is KeyEvent.KEYCODE_BACK. Returning true consumes it, so Back never leaves or
        // finishes the root screen; other keys go to the default handling.
        if (keyCode == 4) {
            return true;
        }

        return super.onKeyDown(keyCode, keyEvent);
    }

    public final int getMode() {
        return mode;
    }

    /**
     * Requires astHandlers to be set, so it must come after the timer task of initializeAstSdk has
     * run.
     */
    public void setMode(int mode) {
        this.mode = mode;
        this.astHandlers.setMode(mode);
    }

    @Override
    public void onBusyBegin() {
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                // The busy callbacks only confirm that the offline handler exists and log the
                // event; nothing is shown to the user.
                if (astHandlers.getSimpleHandler() == null) {
                    throw null;
                }
                Logger.logWithException(2, "onBusyBegin called on class OfflineHandler", null);
            }
        });
    }

    @Override
    public void onBusyEnd() {
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (astHandlers.getSimpleHandler() == null) {
                    throw null;
                }
                Logger.logWithException(2, "onBusyEnd called on class OfflineHandler", null);
            }
        });
    }

    @Override
    public void onRegisterMessagingEnd(AstStatus statusCode) {
        //No implementation.
    }

    @Override
    public void onSetUserIdEnd(AstStatus statusCode) {
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                astHandlers.getSimpleHandler().onSetUserIdEnd(statusCode);
            }
        });
    }

    @Override
    public void onPropertySynchronization(final String propertyKey, final OwnerType owner,
            final PropertySource direction, final AstStatus statusCode) {
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                // Property synchronization results are only logged, with key, owner, direction and
                // status; no handler method is called.
                OfflineHandler offlineHandler = astHandlers.getSimpleHandler();
                if (offlineHandler == null) {
                    throw null;
                }
                Logger.logWithException(2, "onPropertySynchronization called on class OfflineHandler", null);
                Logger.logWithException(2,
                        "PropertyKey - " + propertyKey + ", PropertyOwner - " + owner + ", Direction - " + direction
                                + ", Status - " + statusCode,
                        null);
            }
        });
    }

    @Override
    public void onRegisterOfflineFunctionsEnd(final AstStatus statusCode) {
        AppUtils.getTopActivity().runOnUiThread(new Runnable() {
            public void run() {
                OfflineHandler offlineHandler = astHandlers.getSimpleHandler();
                if (offlineHandler == null) {
                    throw null;
                }
                Logger.logWithException(2, "onRegisterOfflineFunctionsEnd called on class OfflineHandler", null);
                Logger.logWithException(2, "Status - " + statusCode, null);
                // OtpActivity opens only without local PIN verification (which requests the OTP
                // at once) and when the flow is in the OFFLINE step.
                if (!ConfigHolder.INSTANCE.localPinVerification
                        && AppState.INSTANCE.currentStep == FlowStep.OFFLINE) {
                    // The flow step is read when the Runnable runs on the UI thread, not when the
                    // SDK called in. The two conditions exclude each other, so at most one branch
                    // acts.
                    AppFlowController.INSTANCE.startActivityOfClass(AppUtils.getTopActivity(), OtpActivity.class);
                }
                // With local PIN verification the offline login goes on to its next step: the PIN
                // given on the offline login screen, then the OTP.
                if (ConfigHolder.INSTANCE.localPinVerification && AppState.INSTANCE.currentStep == FlowStep.OFFLINE) {
                    // Passes the stored user name with a null second argument to the offline
                    // handler.
                    offlineHandler.offlineLogin(AppState.INSTANCE.userName, null);
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only request code 100, the phone-state request, is handled.
        if (requestCode == 100) {
            // An empty results array, as when the request is interrupted, counts as a denial and
            // shows the warning dialog.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The SDK starts only on a grant, which matches the deferred start in onCreate.
                initializeAstSdk();
                Logger.log(1, "READ_PHONE_STATE permission granted!");

            } else {
                Logger.log(1, "READ_PHONE_STATE permission not granted!");
                AlertDialog.Builder builder = null;
                // From Lollipop the dialog uses the Material alert theme; older versions use the
                // default.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(this);
                }
                // Non-cancelable, so the user must choose: exit through ExitClickListener, or open
                // the app settings through OpenAppSettingsListener.
                builder.setTitle(R.string.permission_warning_title)
                        .setMessage(R.string.permission_warning)
                        .setCancelable(false)
                        .setNegativeButton(R.string.permission_cancel, new ExitClickListener(this))
                        .setPositiveButton(R.string.permission_settings, new OpenAppSettingsListener(this))
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }
    }

    /**
     * Has no methods; only its anonymous instance in pendingPermission is used.
     */
    private interface PermissionPending {
    }
}
