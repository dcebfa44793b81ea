/*
 * Runs the message-sign screen that follows login and manages its options menu, its inactivity
 * timer and its hardware-token actions, all driven by the shared AppState, ConfigHolder and
 * AppFlowController singletons. Each onResume resets the flow flags, runs the queued saved states
 * or registers with the server (depending on certificate policy and idle view), shows the
 * configured URL, and schedules a MessageSignTimerTask after the configured timeout. onPause and
 * onConfigurationChanged cancel that timer, so onResume must have run first. Menu selections set
 * menuMode and reopen the menu, and onPrepareOptionsMenu shows the chosen submenu once before
 * falling back to mode 0.
 */
package com.selrira.midapp.astdemo.gui.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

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
import com.selrira.midapp.astdemo.messenger.gui.MessageListActivity;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes.FlowStep;
import com.selrira.midapp.astdemo.state.ThemePalettes.LoginState;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity registers itself in the shared activity stack in onCreate and removes itself in
 * onDestroy, so the stack holds it for exactly its lifetime.
 */
public class MessageSignActivity extends Activity {

    /**
     * The three singletons are shared with other screens, so every flag written here (loginState,
     * currentStep, updateRequired and so on) is seen app-wide.
     */
    private final AppState appState = AppState.INSTANCE;
    private final AppFlowController navigator = AppFlowController.INSTANCE;
    private final ConfigHolder config = ConfigHolder.INSTANCE;

    /**
     * This request code is passed to requestPermissions and matched again in
     * onRequestPermissionsResult, so the two must stay equal.
     */
    private static final int PERMISSION_REQUEST_COARSE_LOCATION = 90;

    private PermissionCallback permissionCallback;

    /**
     * onResume replaces it with a new Timer each time, because a cancelled java.util.Timer cannot
     * schedule further tasks.
     */
    private Timer timer;
    // 0: regular menu, 1: PIN change submenu, 2: hardware token submenu
    private int menuMode = 0;

    /**
     * Acts as the cancel button of the connecting dialog in the software pin-change path. Under
     * the hardware policy it marks the UI inactive and disconnects the token, and under any other
     * policy it restarts the app.
     */
    private final OnClickListener logoutClickListener = new OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog,
                            final int which) {
            if (config.certificatePolicy == CertificatePolicy.hardware) {
                MainActivity.uiActive = false;
                navigator.disconnectHardware();
            } else {
                navigator.restartApp();
            }
        }
    };

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The pending inactivity task is cancelled and purged before onResume is called directly,
        // which sets the layout again and schedules a fresh timer with the full timeout.
        timer.cancel();
        timer.purge();
        this.onResume();
    }

    // automatically triggers in case of app inactivity ---------------------------------------------
    private final Runnable logoutRunnable = new Runnable() {
        @Override
        public void run() {
            Logger.logWithException(1, appState.logPrefix + "inactivity timeout - now logging out", null);
            // State is saved before restartApp, so it is written before the restart begins.
            AppUtils.saveState();
            navigator.restartApp();
        }
    };

    /**
     * Posts logoutRunnable to the UI thread, so code running on a background thread such as a
     * Timer thread can trigger the logout safely.
     */
    protected final void logoutOnUiThread() {
        runOnUiThread(logoutRunnable);
    }

    @SuppressLint("NewApi")
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.logWithException(2, "onCreate Message Sign", null);

        // no look aside, no check, just add
        appState.activityStack.add(this);

        // Builds navigation through the base Activity, with the message-sign title string.
        setupNavigation(this, R.string.menu_message_sign);

        // The screen is locked to portrait only when the device_type resource reads exactly
        // "SMARTPHONE", and other device types keep free rotation.
        if (getResources().getString(R.string.device_type).equals("SMARTPHONE")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        // An inflation failure is only logged, and the result of super is still returned, so the
        // menu may then be empty.
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.session_menu, menu);
        } catch (Exception e) {
            Logger.logWithException(3, "on create options menu failed message sign.", e);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // no look aside, no check, just remove
        appState.activityStack.remove(this);
    }

    /**
     * The back key is always consumed and returns true, so back never leaves this screen. Other
     * keys go to the superclass handler.
     */
    @Override
    public final boolean onKeyDown(final int keyCode,
                                   final KeyEvent event) {
        boolean consumed = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Logger.logWithException(1, appState.logPrefix +
                        "onKeyDown: we are in WEB, ignore if appWebView is not null", null);
                // The case has no break and falls into default, which only breaks, so the
                // fall-through changes nothing.
                consumed = true;
            default:
                break;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK && consumed) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        // The superclass result is ignored, and this method always returns true, even when an
        // exception is caught.
        super.onOptionsItemSelected(item);
        try {
            // While a login is running, every menu selection is swallowed.
            if (appState.loginInProgress) {
                return true;//ignore item selection while login is in progress
            }
            switch (item.getItemId()) {
                case R.id.item_menu:
                    // Selecting the submenu entry sets mode 1 and schedules the menu to reopen, so
                    // the next onPrepareOptionsMenu shows only the PIN-change item.
                    menuMode = 1;
                    AppUtils.scheduleOpenOptionsMenu();
                    break;
                case R.id.item_menu_token:
                    menuMode = 2;
                    AppUtils.scheduleOpenOptionsMenu();
                    break;
                case R.id.item_changepin:
                    ProductType productType = null;
                    // The software and both policies change the PIN on the virtual device, while
                    // the hardware policy uses MIDENTITY. hardwareDevice is set to the same
                    // product so later steps know which one is active.
                    if (config.certificatePolicy == CertificatePolicy.software ||
                            config.certificatePolicy == CertificatePolicy.both) {
                        productType = ProductType.VIRTUALDEVICE;
                        appState.hardwareDevice = ProductType.VIRTUALDEVICE;
                    } else {
                        productType = ProductType.MIDENTITY;
                        appState.hardwareDevice = ProductType.MIDENTITY;
                    }
                    HandlerRegistry.getInstance().getPinChangeHandler().doPinChangeRequest(productType);
                    // The connecting dialog appears only when no saved states are queued, since
                    // queued states are otherwise run during onResume.
                    if (appState.savedStates.isEmpty()) {
                        ProgressDialogs.showConnectingDialog(R.string.connecting_ssms, R.string.cancel,
                                logoutClickListener,
                                true, 0);
                    }
                    break;
                case R.id.item_hw_changepin:
                    HandlerRegistry.getInstance().getPinChangeHandler().doPinChangeRequest(ProductType.MIDENTITY);
                    appState.hardwareDevice = ProductType.MIDENTITY;
                    if (appState.savedStates.isEmpty()) {
                        ProgressDialogs.showConnectingDialog(R.string.connecting_ssms, R.string.cancel,
                                new OnClickListener() {
                                    // Cancelling the hardware PIN change closes the dialog, sets
                                    // alertShown, disconnects the token and clears pending
                                    // hardware messages, in that order.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ProgressDialogs.dismissConnectingDialog();
                                        appState.alertShown = true;
                                        HandlerRegistry.getInstance().getHardwareConnectionHandler().disconnectHwDevice();
                                        navigator.removeHardwareMessages();
                                    }
                                },
                                true, 0);
                    }
                    break;
                case R.id.item_connect_hardware:
                    // Location permission must be granted before HardwareConnectActivity starts.
                    // If it is missing, the request is made and the start moves to
                    // onRequestPermissionsResult.
                    appState.updateRequired = true;

                    boolean permission = (ContextCompat.checkSelfPermission(getBaseContext(),
                            Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);

                    if (!permission) {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                PERMISSION_REQUEST_COARSE_LOCATION);

                        this.permissionCallback = new PermissionCallback() {
                        };
                    } else {
                        navigator.startActivityOfClass(this, HardwareConnectActivity.class);
                    }
                    break;
                // Disconnecting resets the menu to mode 0 and sets loginState back to LOGGED_IN.
                // Under the both policy, the next main menu then shows the connect item again
                // instead of the token submenu.
                case R.id.item_disconnect_hardware:
                    appState.alertShown = true;
                    HandlerRegistry.getInstance().getHardwareConnectionHandler().disconnectHwDevice();
                    menuMode = 0;
                    appState.loginState = LoginState.LOGGED_IN;
                    break;
                case R.id.item_logout:
                    navigator.restartApp();
                    break;
                case R.id.item_deactivate:
                    navigator.logout();
                    break;
                case R.id.item_settings:
                    navigator.startActivityOfClass(this, ConfigActivity.class);
                    break;
                case R.id.item_info:
                    navigator.startActivityOfClass(this, AboutActivity.class);
                    break;
                case R.id.item_web_view:
                    finish();
                    break;
                // lastListPosition is reset to 0 so the list opens at its top, and this screen
                // finishes after starting it.
                case R.id.item_message_list:
                    navigator.startActivityOfClass(this, MessageListActivity.class);
                    appState.lastListPosition = 0;
                    finish();
                    break;
                case R.id.item_qr_login:
                    navigator.startActivityOfClass(this, QrLoginActivity.class);
                    finish();
                    break;
                case R.id.item_otp:
                    navigator.startActivityOfClass(this, OtpActivity.class);
                    finish();
                    break;
                default:
                    // nothing
            }
        } catch (Exception e) {
            Logger.logWithException(3, "on options item selected failed message sign.", e);
        }
        return true;
    }

    @Override
    protected final void onPause() {
        // The timer is cancelled here so the inactivity timeout cannot fire while the screen is
        // paused. onResume starts the countdown again from zero.
        timer.cancel();
        timer.purge();
        super.onPause();
    }

    /**
     * Mode 0 sets visibility through item fields inherited from the base activity. Under the both
     * policy, a logged-in user sees the connect item, and anyone else sees the token submenu
     * entry. Change-PIN is shown directly only under the other policies. Modes 1 and 2 hide most
     * items, show one submenu, and reset menuMode to 0. For example, item_menu sets 1, the
     * reopened menu shows only change-PIN, and the next opening returns to the main menu.
     */
    @Override
    public final boolean onPrepareOptionsMenu(final Menu menu) {
        try {
            if (menuMode == 0) { // first normal menu mode
                if (config.certificatePolicy == CertificatePolicy.both) {
                    menuItem.setVisible(true);
                    if (appState.loginState == LoginState.LOGGED_IN) {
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
                infoItem.setVisible(true);
                settingsItem.setVisible(true);
                // The logout item follows showLogoutButton, not login state.
                logoutItem.setVisible(config.showLogoutButton);
            } else if (menuMode == 1) {
                // The submenu branches use menu.findItem rather than the inherited fields.
                menu.findItem(R.id.item_logout).setVisible(false);
                menu.findItem(R.id.item_settings).setVisible(false);
                menu.findItem(R.id.item_info).setVisible(false);
                menu.findItem(R.id.item_menu).setVisible(false);
                menu.findItem(R.id.item_menu_token).setVisible(false);
                menu.findItem(R.id.item_reload).setVisible(false);
                menu.findItem(R.id.item_connect_hardware).setVisible(false);
                menu.findItem(R.id.item_changepin).setVisible(true);
                menu.findItem(R.id.item_web_view).setVisible(false);
                menu.findItem(R.id.item_message_list).setVisible(false);
                menu.findItem(R.id.item_qr_login).setVisible(false);
                menu.findItem(R.id.item_otp).setVisible(false);
                menuMode = 0;
            } else {
                menu.findItem(R.id.item_logout).setVisible(false);
                menu.findItem(R.id.item_settings).setVisible(false);
                menu.findItem(R.id.item_info).setVisible(false);
                menu.findItem(R.id.item_menu).setVisible(false);
                menu.findItem(R.id.item_menu_token).setVisible(false);
                menu.findItem(R.id.item_reload).setVisible(false);
                menu.findItem(R.id.item_hw_changepin).setVisible(true);
                menu.findItem(R.id.item_disconnect_hardware).setVisible(true);
                menu.findItem(R.id.item_web_view).setVisible(false);
                menu.findItem(R.id.item_message_list).setVisible(false);
                menu.findItem(R.id.item_qr_login).setVisible(false);
                menu.findItem(R.id.item_otp).setVisible(false);
                menuMode = 0;
            }

        } catch (Exception e) {
            Logger.logWithException(3, "on prepare options menu failed message sign.", e);
        }
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the location request code issued by this activity is handled, and other codes are
        // left to super.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_COARSE_LOCATION) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                navigator.startActivityOfClass(this, HardwareConnectActivity.class);
                Logger.log(1, "ACCESS_FINE_LOCATION permission granted!");
            } else {
                Toast.makeText(this, getString(R.string.err_coarse_location_failed), Toast.LENGTH_SHORT).show();
                Logger.log(1, "ACCESS_FINE_LOCATION permission not granted!");
            }
        }
    }

    /**
     * The menu is reset to mode 0, and currentStep becomes LOGGED_IN unless either device-name
     * step was cancelled, so those cancellations persist across resumes. offlineMode is always set
     * to true here.
     */
    @Override
    public final void onResume() {
        super.onResume();

        Logger.logWithException(2, "onResume Message Sign", null);

        menuMode = 0;

        if (!(appState.currentStep == FlowStep.SOFTWARE_DEVICE_NAME_CANCELLED ||
                appState.currentStep == FlowStep.HARDWARE_DEVICE_NAME_CANCELLED)) {
            appState.currentStep = FlowStep.LOGGED_IN;
        }
        appState.offlineMode = true;
        // updateRequired is false only when idleView names exactly this activity.
        appState.updateRequired = !config.idleView.equals("MessageSignActivity");
        try {
            setContentView(R.layout.message_sign);

            // Under the both policy with queued states, the queue runs only when idleView names
            // this activity, and otherwise a notification is shown. With no queued states, the
            // notification is hidden and the registration id is sent to the server. The other
            // policies run the queue or register, without notifications.
            if (config.certificatePolicy == CertificatePolicy.both) {
                if (!appState.savedStates.isEmpty() &&
                        !config.idleView.equals("MessageSignActivity")) {
                    navigator.showNotification(this);
                } else if (!appState.savedStates.isEmpty() &&
                        config.idleView.equals("MessageSignActivity")) {
                    navigator.runQueue();
                }
                if (appState.savedStates.isEmpty()) {
                    navigator.hideNotification();
                    navigator.setRegistrationIdOnServer();
                }

            } else {
                if (!appState.savedStates.isEmpty()) {
                    navigator.runQueue();
                } else {
                    navigator.setRegistrationIdOnServer();
                }
            }
            AppUtils.setViewText(this, R.id.dlg_waiting_url, config.trustMessageSignUrl);

            // The timeout is given in seconds and scheduled in milliseconds. For example, a
            // timeout of 300 gives a delay of 300000 ms.
            timer = new Timer();
            TimerTask tt = new MessageSignTimerTask(this);
            timer.schedule(tt, (config.appInactivityTimeout * 1000));
        } catch (Exception e) {
            Logger.logWithException(3, "on resume failed message sign.", e);
        }
        // uiActive is set even when the body above threw, because the exception is caught and only
        // logged.
        MainActivity.uiActive = true;
    }


    private interface PermissionCallback {
    }

}
