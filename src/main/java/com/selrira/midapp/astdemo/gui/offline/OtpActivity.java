/*
 * Runs the one-time-password screen. The user enters a PIN, or nothing when local PIN verification
 * is configured, and taps the generate button. That hands the request, plus any pending challenge,
 * to the simple handler from HandlerRegistry. The result comes back through showOtp, which writes
 * the code into the label and re-enables the button. The options menu is rebuilt from the flow
 * step, the certificate policy, the login state and a one-shot menuMode that opens a submenu.
 * State is shared through the AppState, ConfigHolder and AppFlowController singletons, and each
 * onResume inflates the layout again.
 */
package com.selrira.midapp.astdemo.gui.offline;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.Activity;
import com.selrira.midapp.astdemo.gui.ConfigActivity;
import com.selrira.midapp.astdemo.gui.HardwareConnectActivity;
import com.selrira.midapp.astdemo.gui.about.AboutActivity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.gui.main.MessageSignActivity;
import com.selrira.midapp.astdemo.gui.main.QrLoginActivity;
import com.selrira.midapp.astdemo.gui.validation.FormValidator;
import com.selrira.midapp.astdemo.messenger.gui.MessageListActivity;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;
import com.selrira.securekeyboard.SecureKeyboard;
import app.bridge.model.ProductType;

/**
 * this class OtpActivity shows the action one time password.
 *
 */
public class OtpActivity extends Activity {
    /**
     * Created only in onResume when local PIN verification is off, so it stays null otherwise;
     * onKeyDown checks for null before using it.
     */
    private SecureKeyboard keyboard;
    private AppState appState = AppState.INSTANCE;
    private AppFlowController navigator = AppFlowController.INSTANCE;
    private ConfigHolder appConfig = ConfigHolder.INSTANCE;
    /**
     * 0 selects the main menu, 1 the software submenu and 2 the hardware-token submenu. Menu items
     * set 1 or 2 just before the menu is reopened, and onPrepareOptionsMenu and onResume put it
     * back to 0.
     */
    private int menuMode = 0;
    private FormValidator inputFilter;
    /**
     * Keeps the PIN field's text while onResume replaces the layout; cancelListener resets it to
     * the empty string.
     */
    private String pin = "";
    /**
     * The empty string means no challenge is pending. It is filled from the CHALLENGE intent extra
     * and reset to empty after each generate request that uses it.
     */
    private String challenge = "";
    private PendingPermission pendingPermission;

    private interface PendingPermission {

    }

    /**
     * Calls onResume directly so the layout is inflated for the new configuration; onResume reads
     * the PIN text before replacing the view, so typed input survives rotation.
     */
    @Override
    public final void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        onResume();
    }

    @Override
    protected final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        Logger.logWithException(2, "onCreate Otp", null);
        // Pairs with the removal in onDestroy, so the shared activity stack lists this screen only
        // while it exists.
        appState.activityStack.add(this);
        // Portrait is forced only when the device_type resource is exactly "SMARTPHONE"; other
        // device types may rotate and then pass through onConfigurationChanged.
        if (getResources().getString(R.string.device_type).equals("SMARTPHONE")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(final Menu menu) {
        // An inflation failure is only logged, and the menu is still handed to the superclass,
        // which may then be empty.
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.session_menu, menu);
        } catch (Exception e) {
            Logger.logWithException(3, "on create options menu failed otp.", e);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        appState.activityStack.remove(this);
    }

    /**
     * Back is always consumed. If the secure keyboard is visible it is hidden; otherwise only the
     * OFFLINE step moves to LOGGING_OFF and closes the app, and in any other step Back does
     * nothing.
     */
    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (keyboard != null && keyboard.isShown()) {
                keyboard.hide();
            } else {
                if (appState.currentStep == ThemePalettes.FlowStep.OFFLINE) {
                    appState.currentStep = ThemePalettes.FlowStep.LOGGING_OFF;
                    navigator.closeApp(ThemePalettes.UiEvent.OTP_ACTIVITY_ON_KEY_DOWN);
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Every item is ignored while appState.loginInProgress is true. The method returns true in all
     * cases, and any exception from a handler is logged rather than thrown.
     */
    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        super.onOptionsItemSelected(item);
        try {
            int itemId = item.getItemId();
            if (!appState.loginInProgress) {
                switch (itemId) {
                    case R.id.item_changepin:
                        // The software and both policies target the virtual device, and any other
                        // policy targets MIDENTITY. The choice is stored in
                        // appState.hardwareDevice before the pin-change request is made.
                        if (appConfig.certificatePolicy == CertificatePolicy.software
                                || appConfig.certificatePolicy == CertificatePolicy.both) {
                            appState.hardwareDevice = ProductType.VIRTUALDEVICE;
                        } else {
                            appState.hardwareDevice = ProductType.MIDENTITY;
                        }
                        HandlerRegistry.getInstance().getPinChangeHandler().doPinChangeRequest(appState.hardwareDevice);
                        // The connecting dialog appears only when no saved states are queued. Its
                        // cancel button runs cancelListener, which restarts the app.
                        if (appState.savedStates.isEmpty()) {
                            ProgressDialogs.showConnectingDialog(R.string.connecting_ssms,
                                    R.string.cancel, cancelListener, true, 0);
                        }
                        break;

                    case R.id.item_deactivate:
                        navigator.logout();
                        break;
                    case R.id.item_homepage:
                        appState.webView.loadUrl(appConfig.homeButtonUrl);
                        break;
                    case R.id.item_info:
                        navigator.startActivityOfClass(this, AboutActivity.class);
                        break;
                    case R.id.item_logout:
                        navigator.restartApp();
                        break;
                    // Sets the submenu mode and schedules the menu to reopen; the next
                    // onPrepareOptionsMenu shows the software submenu once and falls back to the
                    // main menu.
                    case R.id.item_menu:
                        menuMode = 1;
                        AppUtils.scheduleOpenOptionsMenu();
                        break;
                    case R.id.item_menu_token:
                        menuMode = 2;
                        AppUtils.scheduleOpenOptionsMenu();
                        break;
                    case R.id.item_qr_login:
                        navigator.startActivityOfClass(this, QrLoginActivity.class);
                        break;
                    case R.id.item_reload:
                        if (appState.webView != null) {
                            appState.webView.clearFormData();
                            appState.webView.reload();
                        }
                        break;
                    case R.id.item_settings:
                        navigator.startActivityOfClass(this, ConfigActivity.class);
                        break;
                    case R.id.item_connect_hardware:
                        // Set before the permission check, so it is true whether or not the
                        // permission is granted.
                        appState.updateRequired = true;

                        boolean permissionGranted = ContextCompat.checkSelfPermission(getBaseContext(),
                                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                        // Request code 90 must match the case in onRequestPermissionsResult, which
                        // opens HardwareConnectActivity once the permission is granted.
                        if (!permissionGranted) {
                            // request location permission before connecting the hardware
                            ActivityCompat.requestPermissions(this,
                                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                    90);
                            pendingPermission = new PendingPermission() {
                            };
                        } else {
                            // no permission needs to be requested, permission is already granted
                            navigator.startActivityOfClass(this, HardwareConnectActivity.class);
                        }
                        break;
                    case R.id.item_disconnect_hardware:
                        // After disconnecting, the menu goes back to main mode and the login state
                        // to LOGGED_IN. With the both policy, the next main menu then offers the
                        // connect-hardware item again.
                        appState.alertShown = true;
                        HandlerRegistry.getInstance().getHardwareConnectionHandler().disconnectHwDevice();
                        menuMode = 0;
                        appState.loginState = ThemePalettes.LoginState.LOGGED_IN;
                        break;
                    case R.id.item_message_list:
                        navigator.startActivityOfClass(this, MessageListActivity.class);
                        appState.lastListPosition = 0;
                        break;
                    case R.id.item_message_sign:
                        navigator.startActivityOfClass(this, MessageSignActivity.class);
                        break;
                    // Here the request always targets MIDENTITY and is made before
                    // appState.hardwareDevice is set. Cancelling its dialog disconnects the
                    // hardware and removes hardware messages instead of restarting the app.
                    case R.id.item_hw_changepin:
                        HandlerRegistry.getInstance().getPinChangeHandler().doPinChangeRequest(ProductType.MIDENTITY);
                        appState.hardwareDevice = ProductType.MIDENTITY;
                        if (appState.savedStates.isEmpty()) {
                            ProgressDialogs.showConnectingDialog(R.string.connecting_ssms,
                                    R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int which) {
                                            ProgressDialogs.dismissConnectingDialog();
                                            appState.alertShown = true;
                                            HandlerRegistry.getInstance().getHardwareConnectionHandler().disconnectHwDevice();
                                            navigator.removeHardwareMessages();
                                        }
                                    }, true, 0);
                        }
                        break;
                    // Starts another instance of this same activity class through the navigator.
                    case R.id.item_otp:
                        navigator.startActivityOfClass(this, OtpActivity.class);
                        break;
                }
            }
        } catch (Exception e) {
            Logger.logWithException(3, "on options item selected failed otp.", e);
        }
        return true;
    }

    /**
     * In the OFFLINE step only settings and info are made visible, and other items keep their
     * current visibility. Otherwise menuMode picks one of three layouts. findItem returns null for
     * an id missing from the inflated menu; the resulting exception is logged, and items after it
     * keep their previous visibility.
     */
    @Override
    public final boolean onPrepareOptionsMenu(final Menu menu) {
        try {
            MenuItem homepageItem = menu.findItem(R.id.item_homepage);
            MenuItem changePinItem = menu.findItem(R.id.item_changepin);
            MenuItem menuItem = menu.findItem(R.id.item_menu);
            MenuItem menuTokenItem = menu.findItem(R.id.item_menu_token);
            MenuItem logoutItem = menu.findItem(R.id.item_logout);
            MenuItem settingsItem = menu.findItem(R.id.item_settings);
            MenuItem infoItem = menu.findItem(R.id.item_info);
            MenuItem reloadItem = menu.findItem(R.id.item_reload);
            MenuItem connectHardwareItem = menu.findItem(R.id.item_connect_hardware);
            MenuItem disconnectHardwareItem = menu.findItem(R.id.item_disconnect_hardware);
            MenuItem hwChangePinItem = menu.findItem(R.id.item_hw_changepin);
            if (appState.currentStep == ThemePalettes.FlowStep.OFFLINE) {
                settingsItem.setVisible(true);
                infoItem.setVisible(true);
            } else {
                if (menuMode == 0) { // Menu Main
                    // With the both policy the plain change-PIN item is hidden and the submenu
                    // entry is shown. LOGGED_IN offers connect-hardware; any other login state
                    // offers the token submenu instead.
                    if (appConfig.certificatePolicy == CertificatePolicy.both) {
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
                        // For the software-only or other policies, change-PIN sits directly in the
                        // main menu.
                        changePinItem.setVisible(true);
                    }

                    // The homepage entry is hidden only when homeButtonUrl is the literal text
                    // "null", compared without regard to case.
                    if (!"null".equalsIgnoreCase(appConfig.homeButtonUrl)) {
                        homepageItem.setVisible(true);
                    } else {
                        homepageItem.setVisible(false);
                    }

                    // Logout is shown only when showLogoutButton is set.
                    logoutItem.setVisible(appConfig.showLogoutButton);
                    infoItem.setVisible(true);
                    settingsItem.setVisible(true);
                    reloadItem.setVisible(false);
                } else if (menuMode == 1) { // Menu Software special
                    // Software submenu: only the change-PIN item is made visible, and the other
                    // listed entries are hidden.
                    menu.findItem(R.id.item_logout).setVisible(false);
                    menu.findItem(R.id.item_settings).setVisible(false);
                    menu.findItem(R.id.item_info).setVisible(false);
                    menu.findItem(R.id.item_menu).setVisible(false);
                    menu.findItem(R.id.item_menu_token).setVisible(false);
                    menu.findItem(R.id.item_connect_hardware).setVisible(false);
                    menu.findItem(R.id.item_changepin).setVisible(true);

                    // Reset here so the next preparation builds the main menu again without any
                    // other code having to restore the mode.
                    menuMode = 0;
                    menu.findItem(R.id.item_homepage).setVisible(false);
                    menu.findItem(R.id.item_reload).setVisible(false);
                    menu.findItem(R.id.item_qr_login).setVisible(false);
                    menu.findItem(R.id.item_otp).setVisible(false);
                    menu.findItem(R.id.item_message_list).setVisible(false);
                    menu.findItem(R.id.item_message_sign).setVisible(false);
                } else { // Menu Hardware Token
                    // Hardware-token submenu: the hardware change-PIN and disconnect items are
                    // shown, and the main entries are hidden.
                    menu.findItem(R.id.item_logout).setVisible(false);
                    menu.findItem(R.id.item_settings).setVisible(false);
                    menu.findItem(R.id.item_info).setVisible(false);
                    menu.findItem(R.id.item_menu).setVisible(false);
                    menu.findItem(R.id.item_menu_token).setVisible(false);
                    menu.findItem(R.id.item_hw_changepin).setVisible(true);
                    menu.findItem(R.id.item_disconnect_hardware).setVisible(true);

                    menuMode = 0;
                    menu.findItem(R.id.item_homepage).setVisible(false);
                    menu.findItem(R.id.item_reload).setVisible(false);
                    menu.findItem(R.id.item_qr_login).setVisible(false);
                    menu.findItem(R.id.item_message_list).setVisible(false);
                    menu.findItem(R.id.item_message_sign).setVisible(false);
                    menu.findItem(R.id.item_otp).setVisible(false);
                }
            }

        } catch (Exception e) {
            Logger.logWithException(3, "on prepare options menu failed otp.", e);
        }
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    /**
     * Only request code 90 is handled. An empty grantResults array, as when the request is
     * interrupted, counts as a denial and shows a toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 90:
                if (grantResults.length <= 0
                        || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(this, getString(R.string.err_coarse_location_failed),
                            Toast.LENGTH_SHORT).show();
                    Logger.log(1, "ACCESS_FINE_LOCATION permission not granted!");
                } else {
                    // permission was granted
                    navigator.startActivityOfClass(this, HardwareConnectActivity.class);
                    Logger.log(1, "ACCESS_FINE_LOCATION permission granted!");
                }

                break;
        }
    }

    @SuppressLint("NewApi")
    @Override
    public final void onResume() {
        super.onResume();
        Logger.logWithException(2, "onResume Otp", null);
        // Any submenu mode left from before the pause is dropped, so the main menu is shown first.
        menuMode = 0;
        setupNavigation(this, R.string.menu_otp);
        // On the first resume the view has no content yet, so findViewById returns null and pin
        // keeps its previous value. On later resumes the old field's text is saved before
        // setContentView replaces it.
        EditText currentPin = (EditText) findViewById(R.id.pin);
        if (currentPin != null) {
            pin = currentPin.getText().toString();
        }
        setContentView(R.layout.otp);
        // With the both policy every resume marks an update as required.
        if (ConfigHolder.INSTANCE.certificatePolicy == CertificatePolicy.both) {
            appState.updateRequired = true;
        }

        if (!appConfig.localPinVerification) {
            findViewById(R.id.pin_view).setVisibility(View.VISIBLE);
            // The field is refilled from the text it held before the layout was recreated.
            AppUtils.setViewText(this, R.id.pin, pin);
            EditText editText = (EditText) findViewById(R.id.pin);
            // Pressing the keyboard action key clicks the generate button only if it is enabled.
            // Returning false lets the default editor action still run.
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                    if (findViewById(R.id.btn_generate_otp).isEnabled()) {
                        findViewById(R.id.btn_generate_otp).performClick();
                    }

                    return false;
                }
            });

            inputFilter = new FormValidator();
            // The PIN field is registered with a pattern that matches any text.
            inputFilter.addField(editText, ".*", 32, false);

            // The keyboard container starts hidden. The secure keyboard is bound to the PIN field
            // and appears when the field gains focus.
            findViewById(R.id.id_keyBoard).setVisibility(View.GONE);
            keyboard = new SecureKeyboard(this, R.id.id_keyBoard, R.id.keyboardview);
            keyboard.registerEditText(R.id.pin, R.xml.keypadspecial);
            editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (hasFocus) {
                        keyboard.show(1);
                    }
                }
            });
            editText.setTypeface(Typeface.DEFAULT);
        } else {
            // Without a PIN field, the description is changed to the wording that has no PIN step.
            AppUtils.setViewText(this, R.id.dlg_otp_description,
                    getString(R.string.dlg_otp_description_without_pin));
        }

        // The button is disabled at once to stop repeated requests. It is re-enabled by showOtp,
        // or by enableButtonListener after the empty-PIN alert; a click while it is disabled is
        // only logged.
        findViewById(R.id.btn_generate_otp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    if (findViewById(R.id.btn_generate_otp).isEnabled()) {
                        findViewById(R.id.btn_generate_otp).setEnabled(false);

                        // With local verification, onData gets null when no challenge is pending
                        // and the challenge bytes otherwise. The bytes use the platform default
                        // charset, and the challenge is then cleared so it is sent only once.
                        if (appConfig.localPinVerification) {
                            if ("".equals(challenge)) {
                                HandlerRegistry.getInstance().getSimpleHandler().onData(null);
                            } else {
                                HandlerRegistry.getInstance().getSimpleHandler().onData(challenge.getBytes());
                                challenge = "";
                            }
                        } else {
                            pin = AppUtils.getViewText(OtpActivity.this, R.id.pin);

                            boolean error = false;
                            // A null or empty PIN shows an alert whose listener re-enables the
                            // button, and no request is sent.
                            if (pin == null || pin.length() <= 0) {
                                error = true;
                                AlertDialogs.showAlert(R.string.err_pin_not_entered, 1500,
                                        enableButtonListener, false);
                            }

                            if (!error) {
                                // An empty challenge uses the PIN-only request; otherwise the PIN
                                // and the challenge go together. Example: CHALLENGE extra "1234"
                                // with PIN "0000" calls doGenerateOtpWithPinAndChallenge("0000",
                                // "1234").
                                if ("".equals(challenge)) {
                                    HandlerRegistry.getInstance().getSimpleHandler().doGenerateOtpWithPin(pin);
                                } else {
                                    HandlerRegistry.getInstance().getSimpleHandler()
                                            .doGenerateOtpWithPinAndChallenge(pin, challenge);
                                }
                                ProgressDialogs.showConnectingDialog(R.string.connecting_ssms,
                                        R.string.cancel, cancelListener, true, 0);
                                // After sending, the challenge is cleared and the PIN field is
                                // emptied, so the next tap needs a new PIN.
                                challenge = "";
                                ((EditText) findViewById(R.id.pin)).setText("");
                            }
                        }
                    } else {
                        Logger.logWithException(1, appState.logPrefix
                                + "button generate otp clicked again", null);
                    }
                } catch (Exception e) {
                    Logger.logWithException(3, "on resume failed otp.", e);
                }
            }
        });

        // Each extra is removed once read, so a later onResume, for example after rotation, does
        // not show the same OTP or reuse the challenge again.
        String action = getIntent().getStringExtra("OTP");
        if (action != null) {
            getIntent().removeExtra("OTP");
            TextView label = (TextView) findViewById(R.id.otp);
            label.setText(action);
        }
        action = getIntent().getStringExtra("CHALLENGE");
        if (action != null) {
            getIntent().removeExtra("CHALLENGE");
            // With PIN entry the challenge waits for the next generate tap; with local
            // verification it is passed to onData at once and cleared.
            challenge = action;
            if (appConfig.localPinVerification) {
                HandlerRegistry.getInstance().getSimpleHandler().onData(challenge.getBytes());
                challenge = "";
            }
        }
    }

    /**
     * Used as the alert listener for a missing PIN, so the user can try again after dismissing it.
     */
    private DialogInterface.OnClickListener enableButtonListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            findViewById(R.id.btn_generate_otp).setEnabled(true);
        }
    };

    /**
     * Cancelling the connecting dialog drops the stored PIN and restarts the app through the
     * navigator.
     */
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            pin = "";
            navigator.restartApp();

        }
    };


    /**
     * May be called from any thread, since the view update is posted to the UI thread. It shows
     * the code and re-enables the generate button for the next request.
     */
    public void showOtp(final String otp) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView label = (TextView) findViewById(R.id.otp);
                label.setText(otp);
                findViewById(R.id.btn_generate_otp).setEnabled(true);
            }
        });
    }
}
