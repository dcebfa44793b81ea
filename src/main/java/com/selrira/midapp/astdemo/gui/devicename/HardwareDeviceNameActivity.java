/*
 * Lets the user name a hardware token, starting from a default built from the stored hardware
 * serial number, and submits the name. Next or the editor action validates the trimmed text into
 * AppState.activationCode, sends it as the "KS.DeviceName" property and opens a progress dialog
 * whose cancel button disconnects the hardware. onResume rebuilds the view each time and chooses
 * title, logo, cancel button and notification from the certificate policy and login state.
 * savedName, filled on pause, stop and configuration change, carries the typed text across these
 * rebuilds.
 */
package com.selrira.midapp.astdemo.gui.devicename;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.callback.HandlerRegistry;
import com.selrira.midapp.astdemo.config.CertificatePolicy;
import com.selrira.midapp.astdemo.config.ConfigHolder;
import com.selrira.midapp.astdemo.gui.Activity;
import com.selrira.midapp.astdemo.gui.dialog.AlertDialogs;
import com.selrira.midapp.astdemo.gui.dialog.ProgressDialogs;
import com.selrira.midapp.astdemo.gui.validation.FormValidator;
import com.selrira.midapp.astdemo.state.AppState;
import com.selrira.midapp.astdemo.state.ThemePalettes.LoginState;
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;
import com.selrira.securekeyboard.SecureKeyboard;

import java.util.Random;

public class HardwareDeviceNameActivity extends Activity {
    /**
     * Default name is a fixed 15-character prefix, state.hardwareSerialNumber and three random digits.
     */
    private static String generateDeviceName() {
        // Three random digits as suffix of the default name
        final StringBuilder sb = new StringBuilder();
        final Random rnd = new Random();
        for (int i = 0; i < 3; i++) {
            sb.append(rnd.nextInt(10));
        }
        String name = "mIDentity Air+ " + AppState.INSTANCE.hardwareSerialNumber;
        // With the 15-character prefix, a hardwareSerialNumber of up to 14 characters gets the digits
        // appended, giving at most 32 characters.
        if (name.length() < 30) {
            // With a 15-character serial the name is 30 long, so only index 29 is replaced by the
            // three digits. With a 16-character serial, indexes 29 and 30 are replaced. Both give
            // 32 characters.
            name += sb;
        } else {
            final StringBuffer sbuf = new StringBuffer(name);
            sbuf.replace(29, 31, sb.toString());
            name = sbuf.toString();
        }
        return name;
    }

    AppFlowController navigator = AppFlowController.INSTANCE;
    private SecureKeyboard keyboard;
    private FormValidator inputValidator;
    private boolean defaultNameApplied = false;
    private String savedName = "";
    private AppState state = AppState.INSTANCE;
    /**
     * Read on every resume to pick the screen variant.
     */
    private ConfigHolder config = ConfigHolder.INSTANCE;
    /**
     * Disables next before validating so repeated taps are only logged. The button comes back only
     * through errorDialogListener after a rejected name.
     */
    private View.OnClickListener nextButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            try {
                if (!findViewById(R.id.btn_init_device_name).isEnabled()) {
                    Logger.logWithException(1,
                            state.logPrefix + "button next clicked again", null);
                    return;
                }
                findViewById(R.id.btn_init_device_name).setEnabled(false);
                final int validationResult = validateEnteredName();
                if (validationResult == 0) {
                    applyName();
                }
            } catch (final Exception e) {
                Logger.logWithException(3, "button listener failed HW device name.", e);
            }
        }
    };

    /**
     * Dismissing a validation alert re-enables next.
     */
    private DialogInterface.OnClickListener errorDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            findViewById(R.id.btn_init_device_name).setEnabled(true);
        }
    };

    /**
     * Same checks as the software screen: 3 to 32 characters and at most 64 UTF-8 bytes, returning
     * 0 or -1. The alert numbers differ: 403 for empty input, 404 for too many bytes and 405 for a
     * wrong length. An exception from encoding is logged and the name is accepted.
     */
    private int validateEnteredName() {
        state.activationCode = AppUtils.getViewText(this, R.id.init_device_name);
        state.activationCode = state.activationCode.trim();
        int validationResult = -1;
        if (state.activationCode != null && state.activationCode.length() > 0) {
            try {
                if (state.activationCode.length() < 3
                        || state.activationCode.length() > 32
                        || state.activationCode.getBytes("UTF-8").length > 64) {
                    if (state.activationCode.getBytes("UTF-8").length > 64) {
                        AlertDialogs.showAlert(R.string.err_wrong_device_name, 404,
                                errorDialogListener, false);
                    } else {
                        AlertDialogs.showAlert(R.string.err_device_name_length, 405,
                                errorDialogListener, false);
                    }
                    return validationResult;
                }
            } catch (final Exception ex) {
                Logger.logWithException(3,
                        "check input failed HW device name.", ex);
            }
            validationResult = 0;
        } else {
            AlertDialogs
                    .showAlert(R.string.err_device_name_not_entered, 403, errorDialogListener, false);
        }
        return validationResult;
    }

    /**
     * Sends the name as the "KS.DeviceName" property and shows a progress dialog whose cancel
     * button goes to HardwareDeviceNameCancelListener.
     */
    private void applyName() {
        HandlerRegistry.getInstance().getSetPropertyHandler()
                .setProperty("KS.DeviceName", state.activationCode);

        ProgressDialogs.showConnectingDialog(R.string.changing_device_name, R.string.cancel,
                new HardwareDeviceNameCancelListener(this), true,
                0);
    }

    private void saveEnteredName() {
        savedName = ((EditText) findViewById(R.id.init_device_name)).getText().toString();
    }

    @Override
    public final void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Saving first lets onResume restore the typed text, because defaultNameApplied is already
        // true.
        saveEnteredName();
        onResume();
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logWithException(2, "onCreate Hardware Device Name",
                null);
        // onDestroy removes this entry again.
        state.activityStack.add(this);
        final String dtype = getResources().getString(R.string.device_type);
        if (dtype.equals("SMARTPHONE")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        state.activityStack.remove(this);
    }

    @Override
    public final boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back closes an open secure keyboard, otherwise disconnects the hardware; the key is
        // always consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (keyboard.isShown()) {
                keyboard.hide();
            } else {
                navigator.disconnectHardware();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps savedName current for the next rebuild.
        saveEnteredName();
    }

    @Override
    public final void onResume() {
        super.onResume();
        Logger.logWithException(2, "onResume Hardware Device Name", null);
        state.offlineMode = true;

        try {
            // Everything below is rebuilt on each resume.
            setContentView(R.layout.device_name);
            if (config.certificatePolicy == CertificatePolicy.both) {
                state.updateRequired = true;
            }
            // Under the hardware-only policy the screen gets the hardware title and logo.
            if (config.certificatePolicy == CertificatePolicy.hardware) {
                AppUtils.setViewText(this, R.id.device_name_title,
                        getString(R.string.dlg_device_hardware_title));
                findViewById(R.id.air_logo).setVisibility(View.VISIBLE);
            }
            // Under the "both" policy with both logins active, the screen also gets a visible
            // cancel button that disconnects the hardware. The notification is shown while
            // state.savedStates holds entries and hidden when it is empty.
            if (config.certificatePolicy == CertificatePolicy.both
                    && state.loginState == LoginState.LOGGED_IN_BOTH) {
                AppUtils.setViewText(this, R.id.device_name_title,
                        getString(R.string.dlg_device_hardware_title));
                findViewById(R.id.air_logo).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_hardware_cancel).setVisibility(View.VISIBLE);
                findViewById(R.id.btn_hardware_cancel).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(final View v) {
                                navigator.disconnectHardware();
                            }
                        });
                if (!state.savedStates.isEmpty()) {
                    navigator.showNotification(this);
                } else {
                    navigator.hideNotification();
                }
            }
            final EditText deviceName = (EditText) findViewById(R.id.init_device_name);
            deviceName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(final TextView tv, final int actionId,
                        final KeyEvent event) {
                    // Same path as tapping next, taken only while the button is enabled; false
                    // keeps default editor handling.
                    if (findViewById(R.id.btn_init_device_name).isEnabled()) {
                        findViewById(R.id.btn_init_device_name).performClick();
                    }
                    return false;
                }
            });
            // The default name is generated only on the first resume; later resumes restore
            // savedName.
            if (!defaultNameApplied) {
                deviceName.setText(generateDeviceName());
                defaultNameApplied = true;
            } else {
                deviceName.setText(savedName);
            }
            inputValidator = new FormValidator();
            inputValidator.addField(deviceName, ".*", 64, false);
            // A new SecureKeyboard is bound to the name field each resume, with its container
            // starting hidden.
            keyboard = new SecureKeyboard(this, R.id.id_keyBoard, R.id.keyboardview);
            keyboard.registerEditText(R.id.init_device_name, R.xml.keypad);
            findViewById(R.id.id_keyBoard).setVisibility(View.GONE);

            final Button nextButton = (Button) findViewById(R.id.btn_init_device_name);
            nextButton.setOnClickListener(nextButtonListener);
        } catch (final Exception e) {
            Logger.logWithException(3,
                    "on resume failed HW device name.", e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        saveEnteredName();
    }
}
