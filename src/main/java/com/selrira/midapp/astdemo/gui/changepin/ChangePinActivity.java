/*
 * Runs the PIN change screen for a software certificate, with fields for the current PIN, the new
 * PIN and the new PIN typed again, all typed on a secure on-screen keyboard. onResume rebuilds the
 * whole layout each time and wires it up, and readPinFields keeps the typed texts in the
 * activity's fields so the next onResume can put them back. submitListener checks the three
 * entries in a fixed order, then either hands both PINs to the pin change handler and shows a
 * progress dialog, or shows one alert whose dismissal enables the button again. The back key
 * either cancels through the same handler or just closes the screen, depending on the busy flag
 * and the button state.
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
 * The Pin Change Screen in case of configured Software Certificate.
 */
public class ChangePinActivity extends Activity {

    /**
     * Shared singletons: appState holds the activity stack and the busy flag this screen reads and
     * writes, pinHelper restarts the app on cancel, and appConfig supplies the PIN pattern and the
     * certificate policy.
     */
    private AppState appState = AppState.INSTANCE;
    private AppFlowController pinHelper = AppFlowController.INSTANCE;
    private ConfigHolder appConfig = ConfigHolder.INSTANCE;

    /**
     * The PIN texts live here between layout rebuilds. readPinFields fills them on pause, stop and
     * configuration change, onResume writes them back into the new views, and submitListener
     * overwrites them. They start empty, so the first onResume shows blank fields.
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
        // Disabling the button on the first click blocks a second submission, because a second
        // click while the button is disabled only logs and returns.
        public void onClick(View v) {
            try {
                if (findViewById(R.id.btn_changepin).isEnabled()) {
                    findViewById(R.id.btn_changepin).setEnabled(false);
                } else {
                    Logger.logWithException(1, appState.logPrefix + "button activation clicked again", null);
                    return;
                }
                // -1 means no check has failed yet. Each later check runs only while the value is
                // still -1, so the first failing check fixes the code. For example, with the
                // current PIN empty and the new PIN also empty, the result is 1, not 2.
                byte checksOk = -1;
                currentPin = AppUtils.getViewText(ChangePinActivity.this, R.id.chpin_currentpin);
                newPin = AppUtils.getViewText(ChangePinActivity.this, R.id.chpin_newpin);
                reenteredPin = AppUtils.getViewText(ChangePinActivity.this, R.id.chpin_newpin_reenter);

                // Each empty-field case clears the other two fields and keeps the empty one's ID
                // out of the call.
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
                // The empty checks above ensure reenteredPin is not null here. Both new entries
                // must match the whole pattern held in appConfig.pinRegexp, and on failure
                // all three fields are cleared.
                if (checksOk == -1 && (!(AppFlowController.matches(newPin, appConfig.pinRegexp)
                        && reenteredPin.matches(appConfig.pinRegexp)))) {
                    AppUtils.setViewText(AppUtils.getTopActivity(), R.id.chpin_currentpin, "");
                    AppUtils.setViewText(AppUtils.getTopActivity(), R.id.chpin_newpin, "");
                    AppUtils.setViewText(AppUtils.getTopActivity(), R.id.chpin_newpin_reenter, "");
                    checksOk = 4;
                }
                // This is reached only when both new entries match the pattern. For example,
                // "1234" and "1235" both pass the pattern check and fail here with code 5.
                if (checksOk == -1 && !(newPin.equals(reenteredPin))) {
                    AppUtils.setViewText(AppUtils.getTopActivity(), R.id.chpin_currentpin, "");
                    AppUtils.setViewText(AppUtils.getTopActivity(), R.id.chpin_newpin, "");
                    AppUtils.setViewText(AppUtils.getTopActivity(), R.id.chpin_newpin_reenter, "");
                    checksOk = 5;

                }

                switch (checksOk) {
                    case -1: {
                        // The two PINs are read again just before all three fields are cleared, so
                        // the handler gets the values while no PIN text stays on screen during the
                        // request.
                        currentPin = AppUtils.getViewText(ChangePinActivity.this, R.id.chpin_currentpin);
                        newPin = AppUtils.getViewText(ChangePinActivity.this, R.id.chpin_newpin);

                        AppUtils.setViewText(AppUtils.getTopActivity(), R.id.chpin_currentpin, "");
                        AppUtils.setViewText(AppUtils.getTopActivity(), R.id.chpin_newpin, "");
                        AppUtils.setViewText(AppUtils.getTopActivity(), R.id.chpin_newpin_reenter, "");


                        HandlerRegistry.getInstance().getPinChangeHandler().doPinChange(DialogResult.OK, currentPin, newPin);
                        // The progress dialog gets cancelListener rather than dismissListener, so
                        // on this path the submit button is not enabled again by this class.
                        ProgressDialogs.showConnectingDialog(R.string.changing_pin, R.string.cancel, cancelListener,
                                true, 0);
                        break;
                    }
                    // Every error alert closes through dismissListener, which enables the button
                    // again so the user can retry with corrected input.
                    case 1: {
                        AlertDialogs.showAlert(R.string.err_current_pin_not_entered,
                                300, dismissListener, false);
                        break;
                    }
                    case 2: {
                        AlertDialogs.showAlert(R.string.err_new_pin_not_entered,
                                301, dismissListener, false);
                        break;
                    }
                    case 3: {
                        AlertDialogs.showAlert(R.string.err_new_pin_not_reentered,
                                302, dismissListener, false);
                        break;
                    }
                    case 4: {
                        AlertDialogs.showAlert(R.string.err_pin_regexp,
                                303, dismissListener, false);
                        break;
                    }
                    case 5: {
                        AlertDialogs.showAlert(R.string.err_new_pins_do_not_match,
                                304, dismissListener, false);
                        break;
                    }
                }
            } catch (Exception e) {
                // Any exception is logged and swallowed. If it happens after the button was
                // disabled, the button stays disabled.
                Logger.logWithException(3, "button listener failed SW pin change.", e);
            }
        }
    };

    /**
     * {@link DialogInterface.OnClickListener} that re-enables the submit button when an error alert is closed.
     */
    private DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            // Clearing busy here lets a later back key take the KEYCODE_BACK branch of onKeyDown
            // instead of the busy branch.
            findViewById(R.id.btn_changepin).setEnabled(true);
            appState.busy = false;
        }
    };

    /**
     * {@link DialogInterface.OnClickListener} that handles the press of cancel button.
     */
    private DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int id) {
            // Cancelling the progress dialog restarts the whole app through pinHelper instead of
            // returning to this screen.
            pinHelper.restartApp();
        }
    };


    /**
     * Read values in Pin Fields and store in Activity Properties
     */
    private void readPinFields() {
        // The views are looked up in the current content view, so this relies on onResume having
        // set the change_pin layout first.
        EditText pinScreenCurrentPinEditText = (EditText) findViewById(R.id.chpin_currentpin);
        EditText pinScreenNewPinEditText = (EditText) findViewById(R.id.chpin_newpin);
        EditText pinScreenNewPinReenterEditText = (EditText) findViewById(R.id.chpin_newpin_reenter);

        currentPin = pinScreenCurrentPinEditText.getText().toString();
        newPin = pinScreenNewPinEditText.getText().toString();
        reenteredPin = pinScreenNewPinReenterEditText.getText().toString();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        readPinFields();
        onResume();
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // The activity is registered in the shared activity stack. On devices whose device_type
        // resource is "SMARTPHONE" it is also locked to portrait.
        super.onCreate(savedInstanceState);
        Logger.logWithException(2, "onCreate Change Pin", null);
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
        // While busy, the screen is removed and finished, but control still falls through to
        // super.onKeyDown for the return value.
        if (appState.busy) {
            appState.activityStack.remove(this);
            finish();
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            // An enabled button means no submission is in progress, so leaving reports CANCEL with
            // null PINs to the handler. With the button disabled, the screen only closes.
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

        // Capturing the texts on pause lets the next onResume restore them into the freshly
        // inflated fields.
        readPinFields();

    }

    @Override
    public final void onResume() {
        super.onResume();
        Logger.logWithException(2, "onResume Change Pin", null);

        try {
            // Inflating the layout again on every resume creates new views, so the input rules,
            // keyboard and listeners below are all attached again to those new views.
            setContentView(R.layout.change_pin);

            // With policy both, the update-required flag is set, and a notification is shown only
            // when saved states exist.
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

            // The action key on the last field submits, but only while the button is enabled.
            // Returning false leaves the event to the default handling.
            pinScreenNewPinReenterEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (findViewById(R.id.btn_changepin).isEnabled()) {
                        findViewById(R.id.btn_changepin).performClick();
                    }
                    return false;
                }
            });

            // The current PIN accepts any text up to 32 characters, while both new PIN fields are
            // limited by the configured pattern.
            inputRestrictor = new FormValidator();
            inputRestrictor.addField(pinScreenCurrentPinEditText, ".*", 32, false);
            inputRestrictor.addField(pinScreenNewPinEditText, appConfig.pinRegexp,
                    32, false);
            inputRestrictor.addField(pinScreenNewPinReenterEditText, appConfig.pinRegexp,
                    32, false);


            findViewById(R.id.id_keyBoard).setVisibility(View.GONE);
            // The keyboard container starts hidden, and the SecureKeyboard built over it is
            // created again on each resume and linked to all three fields with the same key
            // layout.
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

            // The listener has to be attached again because the button is a new view after
            // setContentView.
            findViewById(R.id.btn_changepin).setOnClickListener(submitListener);


        } catch (Exception e) {
            Logger.logWithException(3, "on resume failed SW pin change.", e);
        }
    }

    @Override
    protected final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // The three keys are kept, but no typed PIN text is stored under them.
        bundle.putString("CURRENT_PIN", "");
        bundle.putString("NEW_PIN", "");
        bundle.putString("NEW_PIN_REENTER", "");
    }

    @Override
    protected void onStop() {

        super.onStop();
        // Like onPause, this keeps the latest typed texts in the fields.
        readPinFields();

    }

}
