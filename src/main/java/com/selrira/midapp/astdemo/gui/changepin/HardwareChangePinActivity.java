/*
 * Runs the PIN change screen for a hardware certificate, with fields for the current PIN, the new
 * PIN and the new PIN typed again, all typed on a secure on-screen keyboard. onResume inflates the
 * shared change_pin layout again each time, switches its title to the hardware text, shows the
 * logo and wires up the fields, while readPinFields keeps the typed texts in the activity's fields
 * across rebuilds. submitListener checks the entries in a fixed order and either passes both PINs
 * to the pin change handler with a progress dialog, or shows a single alert whose dismissal
 * enables the button again. Cancelling the progress dialog ends the hardware connection, in one of
 * two ways chosen by the certificate policy.
 */
package com.selrira.midapp.astdemo.gui.changepin;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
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
import app.bridge.model.DialogResult;
import app.shared.ui.fields.FieldClearer;

/**
 * The Pin Change Screen in case of configured Hardware Certificate.
 */
public class HardwareChangePinActivity extends Activity {

    /**
     * Shared singletons: appState holds the activity stack, the busy flag and the alert flag.
     * pinHelper handles the hardware disconnect and notifications, and appConfig gives the PIN
     * pattern and the certificate policy.
     */
    private AppState appState = AppState.INSTANCE;
    private AppFlowController pinHelper = AppFlowController.INSTANCE;
    private ConfigHolder appConfig = ConfigHolder.INSTANCE;

    /**
     * The typed PIN texts are kept here so they survive setContentView in onResume. They are
     * filled by readPinFields on pause, stop and configuration change, and by submitListener on
     * each click.
     */
    private String currentPin = "", newPin = "", reenteredPin = "";
    /**
     * Restricts the input of the pin fields, see {@link FormValidator}
     */
    private FormValidator inputRestrictor;

    /**
     * The secure keyboard
     */
    private SecureKeyboard secureKeyboard;

    /**
     * {@link View.OnClickListener} that handles submission of Pin Change
     */
    private View.OnClickListener submitListener = new View.OnClickListener() {
        // The first click disables the button, and any click while it is disabled is logged and
        // ignored, so only one submission runs at a time.
        public void onClick(View v) {
            try {
                if (findViewById(R.id.btn_changepin).isEnabled()) {
                    findViewById(R.id.btn_changepin).setEnabled(false);
                } else {
                    Logger.logWithException(1, appState.logPrefix + "button activation clicked again", null);
                    return;
                }
                // -1 stands for all checks passing. Because every check also needs -1, only the
                // first failing check sets the code. For example, an empty re-entry together with
                // a new PIN that breaks the pattern gives 3, not 4.
                byte checksOk = -1;
                currentPin = AppUtils.getViewText(HardwareChangePinActivity.this, R.id.chpin_currentpin);
                newPin = AppUtils.getViewText(HardwareChangePinActivity.this, R.id.chpin_newpin);
                reenteredPin = AppUtils.getViewText(HardwareChangePinActivity.this, R.id.chpin_newpin_reenter);

                // On an empty field the other two are cleared, and the empty field is the one left
                // out of the FieldClearer call.
                if (checksOk == -1 && (currentPin == null || currentPin.length() <= 0)) {
                    FieldClearer.clearFields(R.id.chpin_newpin, "", R.id.chpin_newpin_reenter, "");
                    checksOk = 1;
                }
                if (checksOk == -1 && (newPin == null || newPin.length() <= 0)) {
                    FieldClearer.clearFields(R.id.chpin_currentpin, "", R.id.chpin_newpin_reenter, "");
                    checksOk = 2;
                }
                if (checksOk == -1 && (reenteredPin == null || reenteredPin.length() <= 0)) {
                    FieldClearer.clearFields(R.id.chpin_currentpin, "", R.id.chpin_newpin, "");
                    checksOk = 3;
                }
                // The earlier empty checks keep reenteredPin non-null for String.matches. Both new
                // entries must fully match the pattern in appConfig.pinRegexp, and any
                // failure empties all three fields.
                if (checksOk == -1 && (!(AppFlowController.matches(newPin, appConfig.pinRegexp)
                        && reenteredPin.matches(appConfig.pinRegexp)))) {
                    AppUtils.setViewText(AppUtils.getTopActivity(), R.id.chpin_currentpin, "");
                    AppUtils.setViewText(AppUtils.getTopActivity(), R.id.chpin_newpin, "");
                    AppUtils.setViewText(AppUtils.getTopActivity(), R.id.chpin_newpin_reenter, "");
                    checksOk = 4;
                }
                // The match check runs after the pattern check, so two well-formed but different
                // entries, such as "1234" and "4321", end in code 5.
                if (checksOk == -1 && !(newPin.equals(reenteredPin))) {
                    AppUtils.setViewText(AppUtils.getTopActivity(), R.id.chpin_currentpin, "");
                    AppUtils.setViewText(AppUtils.getTopActivity(), R.id.chpin_newpin, "");
                    AppUtils.setViewText(AppUtils.getTopActivity(), R.id.chpin_newpin_reenter, "");
                    checksOk = 5;

                }

                switch (checksOk) {
                    case -1: {
                        // The PINs are read again right before every field is emptied, so the
                        // values reach doPinChange while the screen shows no PIN text.
                        currentPin = AppUtils.getViewText(HardwareChangePinActivity.this, R.id.chpin_currentpin);
                        newPin = AppUtils.getViewText(HardwareChangePinActivity.this, R.id.chpin_newpin);

                        AppUtils.setViewText(AppUtils.getTopActivity(), R.id.chpin_currentpin, "");
                        AppUtils.setViewText(AppUtils.getTopActivity(), R.id.chpin_newpin, "");
                        AppUtils.setViewText(AppUtils.getTopActivity(), R.id.chpin_newpin_reenter, "");


                        HandlerRegistry.getInstance().getPinChangeHandler().doPinChange(DialogResult.OK, currentPin, newPin);
                        // The progress dialog closes through cancelListener, not dismissListener,
                        // so the button remains disabled on this path within this class.
                        ProgressDialogs.showConnectingDialog(R.string.changing_pin, R.string.cancel, cancelListener,
                                true, 0);
                        break;
                    }
                    // Each error alert closes through dismissListener, which enables the button
                    // again and clears busy for another try.
                    case 1: {
                        AlertDialogs.showAlert(R.string.err_current_pin_not_entered,
                                305, dismissListener, false);
                        break;
                    }
                    case 2: {
                        AlertDialogs.showAlert(R.string.err_new_pin_not_entered,
                                306, dismissListener, false);
                        break;
                    }
                    case 3: {
                        AlertDialogs.showAlert(R.string.err_new_pin_not_reentered,
                                307, dismissListener, false);
                        break;
                    }
                    case 4: {
                        AlertDialogs.showAlert(R.string.err_pin_regexp,
                                308, dismissListener, false);
                        break;
                    }
                    case 5: {
                        AlertDialogs.showAlert(R.string.err_new_pins_do_not_match,
                                309, dismissListener, false);
                        break;
                    }
                }
            } catch (Exception e) {
                // The exception is only logged. A failure after the button was disabled leaves it
                // disabled.
                Logger.logWithException(3, "button listener failed HW pin change.", e);
            }
        }
    };

    /**
     * {@link DialogInterface.OnClickListener} that re-enables the submit button when an error alert is closed.
     */
    private DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            findViewById(R.id.btn_changepin).setEnabled(true);
            // With busy cleared, the back key goes to the KEYCODE_BACK branch of onKeyDown.
            appState.busy = false;
        }
    };

    /**
     * {@link DialogInterface.OnClickListener} that handles the press of cancel button.
     */
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            // Under the hardware-only policy, pinHelper handles the disconnect. Otherwise the
            // screen finishes, alertShown is set, the device is disconnected through the hardware
            // connection handler, and pending hardware messages are removed.
            if (appConfig.certificatePolicy == CertificatePolicy.hardware) {
                pinHelper.disconnectHardware();
            } else {
                finish();
                appState.alertShown = true;
                HandlerRegistry.getInstance().getHardwareConnectionHandler().disconnectHwDevice();
                pinHelper.removeHardwareMessages();
            }

        }
    };


    /**
     * Read values in Pin Fields and store in Activity Properties
     */
    private void readPinFields() {
        // This uses the views of the current content view, so it needs the layout that onResume
        // sets.
        EditText pinScreenCurrentPinEditText = (EditText) findViewById(R.id.chpin_currentpin);
        EditText pinScreenNewPinEditText = (EditText) findViewById(R.id.chpin_newpin);
        EditText pinScreenNewPinReenterEditText = (EditText) findViewById(R.id.chpin_newpin_reenter);

        currentPin = pinScreenCurrentPinEditText.getText().toString();
        newPin = pinScreenNewPinEditText.getText().toString();
        reenteredPin = pinScreenNewPinReenterEditText.getText().toString();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        // The texts are read before onResume replaces the layout, so the new fields show what had
        // been typed.
        super.onConfigurationChanged(newConfig);
        readPinFields();
        onResume();
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // The activity joins the shared activity stack, and it is locked to portrait when the
        // device_type resource reads "SMARTPHONE".
        super.onCreate(savedInstanceState);
        Logger.logWithException(2, "onCreate Hardware Change Pin", null);
        appState.activityStack.add(this);
        if (getResources().getString(R.string.device_type).equals("SMARTPHONE")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        appState.activityStack.remove(this);
    }

    @Override
    public final boolean onKeyDown(final int keyCode, KeyEvent event) {
        if (secureKeyboard.isShown()) {
            secureKeyboard.hide();
            return true;
        }
        // The busy branch finishes the screen and then still returns the result of
        // super.onKeyDown.
        if (appState.busy) {
            appState.activityStack.remove(this);
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // While the button is enabled, no request is pending, so back reports CANCEL with null
            // PINs. With the button disabled, the screen only closes.
            if (findViewById(R.id.btn_changepin).isEnabled()) {
                appState.activityStack.remove(this);
                finish();
                HandlerRegistry.getInstance().getPinChangeHandler().doPinChange(DialogResult.CANCEL, null, null);
            } else {
                appState.activityStack.remove(this);
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {

        super.onPause();

        // The texts are saved on pause so the rebuilt fields can show them on the next onResume.
        readPinFields();

    }

    @Override
    public final void onResume() {
        super.onResume();
        Logger.logWithException(2, "onResume Hardware Change Pin", null);

        try {
            // Each resume inflates change_pin again, and the title and logo are then adjusted for
            // hardware, since the layout is shared with the software screen.
            setContentView(R.layout.change_pin);

            AppUtils.setViewText(this, R.id.change_pin_title, getString(R.string.dlg_chpin__hardware_title));
            findViewById(R.id.air_logo).setVisibility(View.VISIBLE);

            // Under policy both, updateRequired is set, and a notification is shown only if saved
            // states are present.
            if (appConfig.certificatePolicy == CertificatePolicy.both) {
                appState.updateRequired = true;
                if (!appState.savedStates.isEmpty()) {
                    pinHelper.showNotification(this);
                }
            }

            AppUtils.setViewText(this, R.id.chpin_currentpin, currentPin);
            AppUtils.setViewText(this, R.id.chpin_newpin, newPin);
            AppUtils.setViewText(this, R.id.chpin_newpin_reenter, reenteredPin);
            final EditText pinScreenCurrentPinEditText = (EditText) findViewById(R.id.chpin_currentpin);
            final EditText pinScreenNewPinEditText = (EditText) findViewById(R.id.chpin_newpin);
            final EditText pinScreenNewPinReenterEditText = (EditText) findViewById(R.id.chpin_newpin_reenter);

            // The editor action on the re-entry field submits only while the button is enabled,
            // and returning false keeps the default action handling.
            pinScreenNewPinReenterEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (findViewById(R.id.btn_changepin).isEnabled()) {
                        findViewById(R.id.btn_changepin).performClick();
                    }
                    return false;
                }
            });

            // The current PIN may be any text up to 32 characters, while the new PIN fields must
            // follow appConfig.pinRegexp, also up to 32 characters.
            inputRestrictor = new FormValidator();
            inputRestrictor.addField(pinScreenCurrentPinEditText, ".*", 32, false);
            inputRestrictor.addField(pinScreenNewPinEditText, appConfig.pinRegexp,
                    32, false);
            inputRestrictor.addField(pinScreenNewPinReenterEditText, appConfig.pinRegexp,
                    32, false);


            // The keyboard container starts hidden, and a new SecureKeyboard is built on it each
            // resume and registered for all three fields with the same layout.
            findViewById(R.id.id_keyBoard).setVisibility(View.GONE);
            secureKeyboard = new SecureKeyboard(this, R.id.id_keyBoard, R.id.keyboardview);
            secureKeyboard.registerEditText(R.id.chpin_currentpin, R.xml.keypadspecial);

            secureKeyboard.registerEditText(R.id.chpin_newpin, R.xml.keypadspecial);

            secureKeyboard.registerEditText(R.id.chpin_newpin_reenter, R.xml.keypadspecial);


            pinScreenCurrentPinEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        secureKeyboard.setMode(1);
                    }
                }
            });
            pinScreenNewPinEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        secureKeyboard.setMode(1);
                    }
                }
            });
            pinScreenNewPinReenterEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        secureKeyboard.setMode(1);
                    }
                }
            });

            pinScreenCurrentPinEditText.setTypeface(Typeface.DEFAULT);
            pinScreenNewPinEditText.setTypeface(Typeface.DEFAULT);
            pinScreenNewPinReenterEditText.setTypeface(Typeface.DEFAULT);

            // The button is a new view after setContentView, so submitListener is attached again
            // on every resume.
            findViewById(R.id.btn_changepin).setOnClickListener(submitListener);


        } catch (Exception e) {
            Logger.logWithException(3, "on resume failed HW pin change.", e);
        }
    }

    @Override
    protected final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // These keys are written empty, so the typed texts are not kept in the saved state.
        bundle.putString("CURRENT_PIN", "");
        bundle.putString("NEW_PIN", "");
        bundle.putString("NEW_PIN_REENTER", "");
    }

    @Override
    protected void onStop() {

        super.onStop();
        // Stopping also stores the latest texts, so the fields can be refilled on the next resume.
        readPinFields();

    }

}
