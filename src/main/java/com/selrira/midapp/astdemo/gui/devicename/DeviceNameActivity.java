/*
 * Lets the user name a software device, starting from a generated default, and submits the name.
 * Tapping next or the keyboard's editor action validates the trimmed text. An accepted name goes
 * into the shared AppState.activationCode, is sent as the "KS.DeviceName" property and starts a
 * progress dialog whose cancel button restarts the app flow. onResume rebuilds the whole screen on
 * every call. onPause, onStop and onConfigurationChanged copy the typed text into savedName so the
 * rebuild can restore it. The activity sits in the shared activity stack from onCreate until
 * onDestroy.
 */
package com.selrira.midapp.astdemo.gui.devicename;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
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
import com.selrira.midapp.astdemo.util.AppFlowController;
import com.selrira.midapp.astdemo.util.AppUtils;
import com.selrira.midapp.astdemo.util.Logger;
import com.selrira.securekeyboard.SecureKeyboard;

import java.util.Locale;
import java.util.Random;

public class DeviceNameActivity extends Activity {
    /**
     * Builds the default name from Build.MANUFACTURER and Build.MODEL plus three random digits.
     * The model is tested for starting with the manufacturer using the English locale, so the
     * device's own locale cannot change the result. If it does start that way, only the
     * capitalized model is used; otherwise the name is the capitalized manufacturer, a space and
     * the model. For example, manufacturer "abc" and model "X1" give "Abc X1" followed by digits
     * such as "472".
     */
    private static String generateDeviceName() {
        final String manufacturer = Build.MANUFACTURER;
        final String model = Build.MODEL;
        // Three random digits as suffix of the default name
        final StringBuilder sb = new StringBuilder();
        final Random rnd = new Random();
        for (int i = 0; i < 3; i++) {
            sb.append(rnd.nextInt(10));
        }
        String name;
        if (model.toLowerCase(Locale.ENGLISH).startsWith(manufacturer.toLowerCase(Locale.ENGLISH))) {
            name = capitalize(model);
            // A name shorter than 30 characters gets the digits appended, giving at most 29 + 3 =
            // 32 characters, the upper length that validateEnteredName accepts.
            if (name.length() < 30) {
                name += sb;
            } else {
                // Otherwise the characters at index 29 and 30 are replaced by the digits. Because
                // replace clamps its end index to the length, a 30-character name loses only its
                // last character and a 31-character name its last two; both end at 32 characters.
                final StringBuffer sbuf = new StringBuffer(name);
                sbuf.replace(29, 31, sb.toString());
                name = sbuf.toString();
            }
        } else {
            name = capitalize(manufacturer) + " " + model;
            if (name.length() < 30) {
                name += sb;
            } else {
                final StringBuffer sbuf = new StringBuffer(name);
                sbuf.replace(29, 31, sb.toString());
                name = sbuf.toString();
            }
        }
        return name;
    }

    /**
     * Returns "" for null or empty input, otherwise the string with its first character
     * upper-cased; a string already starting upper-case is returned as is.
     */
    private static String capitalize(final String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        final char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Package-private so DeviceNameCancelListener can reach it.
     */
    AppFlowController navigator = AppFlowController.INSTANCE;
    private SecureKeyboard keyboard;
    private FormValidator inputValidator;
    /**
     * Becomes true after the first resume fills in the generated name; every later resume restores
     * savedName instead, so edits survive the view being rebuilt.
     */
    private boolean defaultNameApplied = false;
    private String savedName = "";
    private AppState state = AppState.INSTANCE;
    /**
     * Disables the next button before validating, so another tap while an alert or the progress
     * dialog is open is only logged. Only errorDialogListener enables it again after a rejected
     * name; after an accepted name it stays disabled.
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
                    confirmNameChange();
                }
            } catch (final Exception e) {
                Logger.logWithException(3, "button listener failed SW device name", e);
            }
        }
    };

    /**
     * Stores the trimmed text in state.activationCode, which confirmNameChange sends, and returns
     * 0 to accept or -1 after showing an alert. A name passes at 3 to 32 characters and at most 64
     * UTF-8 bytes; 20 three-byte characters give 60 bytes and pass, 22 give 66 and fail. Empty
     * input shows alert 400, too many bytes 401 and a wrong character count 402.
     */
    private int validateEnteredName() {
        state.activationCode = AppUtils.getViewText(this, R.id.init_device_name).trim();
        Logger.log(2, "Device Name is " + state.activationCode);
        int validationResult = -1;
        if (state.activationCode != null && state.activationCode.length() > 0) {
            try {
                if (state.activationCode.length() < 3
                        || state.activationCode.length() > 32
                        || state.activationCode.getBytes("UTF-8").length > 64) {
                    if (state.activationCode.getBytes("UTF-8").length > 64) {
                        AlertDialogs.showAlert(R.string.err_wrong_device_name, 401,
                                errorDialogListener, false);
                    } else {
                        AlertDialogs.showAlert(R.string.err_device_name_length, 402,
                                errorDialogListener, false);
                    }
                    return validationResult;
                }
            } catch (final Exception ex) {
                Logger.logWithException(3, "check input failed SW device name", ex);
            }
            validationResult = 0;
        } else {
            AlertDialogs.showAlert(R.string.err_device_name_not_entered, 400, errorDialogListener,
                    false);
        }
        return validationResult;
    }

    /**
     * Dismissing any validation alert re-enables the next button.
     */
    private DialogInterface.OnClickListener errorDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            findViewById(R.id.btn_init_device_name).setEnabled(true);
        }
    };

    /**
     * Sends the accepted name as the "KS.DeviceName" property, then shows a progress dialog whose
     * cancel button goes to DeviceNameCancelListener.
     */
    private void confirmNameChange() {
        HandlerRegistry.getInstance().getSetPropertyHandler()
                .setProperty("KS.DeviceName", state.activationCode);

        ProgressDialogs.showConnectingDialog(R.string.changing_device_name, R.string.cancel,
                new DeviceNameCancelListener(this), false,
                0);
    }

    private void saveEnteredName() {
        savedName = ((EditText) findViewById(R.id.init_device_name)).getText().toString();
    }

    @Override
    public final void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The text is saved before onResume rebuilds the view; since defaultNameApplied is already
        // true, onResume puts it back instead of generating a new name.
        saveEnteredName();
        onResume();
    }

    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.logWithException(2, "onCreate Device Name", null);
        state.activityStack.add(this);
        final String dtype = getResources().getString(R.string.device_type);
        // Phones are locked to portrait; other device types keep the system orientation.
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
        // Back first closes the secure keyboard if it is open, otherwise restarts the app flow;
        // the key is consumed either way.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (keyboard.isShown()) {
                keyboard.hide();
            } else {
                navigator.restartApp();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps savedName current so the next onResume shows what the user typed.
        saveEnteredName();
    }

    @Override
    public final void onResume() {
        super.onResume();
        Logger.logWithException(2, "onResume Device Name", null);
        state.offlineMode = true;

        try {
            // The layout is inflated anew on every resume, so the listeners, text and keyboard
            // below are set up again each time.
            setContentView(R.layout.device_name);
            if (ConfigHolder.INSTANCE.certificatePolicy == CertificatePolicy.both) {
                state.updateRequired = true;
            }
            final EditText deviceName = (EditText) findViewById(R.id.init_device_name);
            deviceName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(final TextView tv, final int actionId,
                        final KeyEvent event) {

                    // The editor action follows the same path as tapping next, but only while the
                    // button is enabled; returning false leaves the action's default handling in
                    // place.
                    if (findViewById(R.id.btn_init_device_name).isEnabled()) {
                        findViewById(R.id.btn_init_device_name).performClick();
                    }
                    return false;
                }
            });
            if (!defaultNameApplied) {
                deviceName.setText(generateDeviceName());
                defaultNameApplied = true;
            } else {
                deviceName.setText(savedName);
            }
            inputValidator = new FormValidator();
            inputValidator.addField(deviceName, ".*", 64, false);
            // A fresh SecureKeyboard is bound to the name field with the keypad layout, and its
            // container starts hidden.
            keyboard = new SecureKeyboard(this, R.id.id_keyBoard, R.id.keyboardview);
            keyboard.registerEditText(R.id.init_device_name, R.xml.keypad);
            findViewById(R.id.id_keyBoard).setVisibility(View.GONE);

            Button nextButton = (Button) findViewById(R.id.btn_init_device_name);
            nextButton.setOnClickListener(nextButtonListener);

        } catch (final Exception e) {
            Logger.logWithException(3, "on resume failed SW device name.", e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        saveEnteredName();
    }
}
